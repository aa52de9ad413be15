package org.renvaren.app.lib.scripture.text;

import java.util.ArrayList;

// The selected verses, as verse strings ("3").
public class VerseSelection extends ArrayList<String>
{
}
