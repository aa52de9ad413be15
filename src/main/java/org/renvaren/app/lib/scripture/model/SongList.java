/*
 * A plain list of songs with no behaviour of its own.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;

public class SongList extends ArrayList<Song>
{
}
