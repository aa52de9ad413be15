/*
 * Keeps scripture annotations in one file per chapter, inside an "annotations" folder under the
 * session helper's data folder. AnnotationWriter names each file from the collection, book and
 * chapter. Files are parsed into AnnotationLists, either merged into one list for all chapters or
 * set on a single chapter. Saving one annotation first reloads that chapter's file and applies the
 * update on top of it, then writes the result back, or deletes the file when the chapter has no
 * annotations left.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.renvaren.app.android.common.ActivityHelper;
import org.renvaren.app.android.common.util.FileUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationList;
import org.renvaren.app.lib.scripture.annotation.AnnotationReader;
import org.renvaren.app.lib.scripture.annotation.AnnotationWriter;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;

public class AnnotationManager {
    private Context appContext;
    private Library library;


    public AnnotationManager(Context context, Library library) {
        // Only the application context is kept. getReaderState casts it to ScriptureApp, so the
        // app must run as that class.
        appContext = context.getApplicationContext();
        this.library = library;
    }

    /**
     * Reads the whole file as text, then turns it back into UTF-8 bytes for the parser. Null
     * contents add nothing, and an IOException is logged instead of thrown.
     */
    private void readAnnotationFile(AnnotationList annotationList, String path) {
        StringBuilder contents = ActivityHelper.readFile(path);
        if (contents != null)
        try {
            InputStream input = new ByteArrayInputStream(contents.toString().getBytes("UTF-8"));
            try {
                AnnotationReader reader = new AnnotationReader();
                reader.setAnnotationList(annotationList);
                reader.parse(input);
                reader.finish();
            } finally {
                // The stream is closed in finally, even when parsing throws.
                input.close();
            }
        } catch (IOException e) {
            Log.e("Annotations", e.getMessage());
        }
    }

    /**
     * Recomputed on each call from the session's file helper.
     */
    private String getDirectory() {
        String appDir = getHelper().getDataFolder();
        return FileUtils.combine(appDir, "annotations");
    }

    private String buildFilePath(BookCollection collection, Book book, Chapter chapter) {
        String fileName = AnnotationWriter.getFileName(collection, book, chapter);
        return FileUtils.combine(getDirectory(), fileName);
    }

    private List<String> listFiles() {
        return FileUtils.getFileNames(getDirectory());
    }

    private ScriptureSession getReaderState() {
        return ((ScriptureApp) appContext).getScriptureSession();
    }

    private ActivityHelper getHelper() {
        return getReaderState().getFileHelper();
    }

    /**
     * Entries from listFiles are combined with the directory before reading, and every file adds
     * to the same list. A null or empty listing gives an empty list.
     */
    public AnnotationList loadAll() {
        List<String> list = listFiles();
        String dir = getDirectory();
        AnnotationList annotationList = new AnnotationList();
        if (list != null && !list.isEmpty()) {
            for (String path : list) {
                path = FileUtils.combine(dir, path);
                readAnnotationFile(annotationList, path);
            }
        }
        return annotationList;
    }

    /**
     * Does nothing when the collection or book cannot be found in the library. The book is opened
     * through the session before its chapter is looked up.
     */
    public void saveAnnotation(Annotation annotation) {
        Reference location = annotation.getReference();
        BookCollection collection = library.getBookCollection(location.getCollectionId());
        Book book = null;
        if (collection != null) {
            book = collection.getBook(location.getBookId());
        }
        if (book != null) {
            getReaderState().openBook(collection, book);
            Chapter chapter = book.getChapter(location.getChapterNumber());
            // The saved file is loaded first, so the update applies on top of the stored
            // annotations. When no file exists, the chapter keeps its current list.
            loadAnnotations(collection, book, chapter);
            chapter.getAnnotations().update(annotation.getId(), annotation.getData());
            chapter.refreshAnnotations();
            saveAnnotations(collection, book, chapter);
        }
    }

    /**
     * When the file exists, the chapter's list is replaced by a new list parsed from it. Otherwise
     * the chapter keeps its current list.
     */
    public void loadAnnotations(BookCollection collection, Book book, Chapter chapter) {
        String filePath = buildFilePath(collection, book, chapter);
        if (FileUtils.exists(filePath)) {
            AnnotationList annotationList = new AnnotationList();
            readAnnotationFile(annotationList, filePath);
            chapter.setAnnotations(annotationList);
        }
    }

    public void saveAnnotations(BookCollection collection, Book book, Chapter chapter) {
        String filePath = buildFilePath(collection, book, chapter);
        // A chapter with no annotations gets its file deleted rather than written out empty.
        if (chapter.hasAnnotations()) {
            AnnotationWriter writer = new AnnotationWriter();
            String contents = writer.write(collection, book, chapter);
            // The folder is created before writing, because the annotations directory may not
            // exist yet.
            FileUtils.createFolder(FileUtils.getFolder(filePath));
            getHelper().writeText(filePath, contents);
        } else if (FileUtils.exists(filePath)) {
            FileUtils.deleteFile(filePath);
        }
    }
}
