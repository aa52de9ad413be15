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
    private Library store;


    public AnnotationManager(Context context, Library store) {
        // The application context is kept because getReaderState casts it to ScriptureApp, so the
        // given context must belong to that application.
        appContext = context.getApplicationContext();
        this.store = store;
    }

    private void readAnnotationFile(AnnotationList annotationList, String oldPath) {
        StringBuilder contents = ActivityHelper.readFile(oldPath);
        // This if covers the whole try. When readFile returns null, the list is left unchanged and
        // no error is logged.
        if (contents != null)
        try {
            // The text is turned back into UTF-8 bytes because the reader parses from a stream.
            InputStream input = new ByteArrayInputStream(contents.toString().getBytes("UTF-8"));
            try {
                AnnotationReader reader = new AnnotationReader();
                reader.setAnnotationList(annotationList);
                reader.parse(input);
                reader.finish();
            } finally {
                input.close();
            }
        } catch (IOException e) {
            // Read and parse errors are only logged and never rethrown, so one bad file does not
            // stop loadAll.
            Log.e("Annotations", e.getMessage());
        }
    }

    private String getDirectory() {
        String appDir = getHelper().getDataFolder();
        return FileUtils.combine(appDir, "annotations");
    }

    private String buildFilePath(BookCollection book, Book chapter, Chapter section) {
        String fileName = AnnotationWriter.getFileName(book, chapter, section);
        return FileUtils.combine(getDirectory(), fileName);
    }

    private List<String> listFiles() {
        return FileUtils.getFileNames(getDirectory());
    }

    private ScriptureSession getReaderState() {
        return ((org.renvaren.app.android.scripture.ScriptureApp)appContext).getScriptureSession();
    }

    private ActivityHelper getHelper() {
        return getReaderState().getFileHelper();
    }

    /**
     * Merges every file in the annotations directory into one list. A null or empty file listing
     * yields an empty list.
     */
    public AnnotationList loadAll() {
        List<String> list = listFiles();
        String dir = getDirectory();
        AnnotationList annotationList = new AnnotationList();
        if (list != null && !list.isEmpty()) {
            for (String path : list) {
                // getFileNames gives bare names, so each one is joined to the directory before
                // reading.
                path = FileUtils.combine(dir, path);
                readAnnotationFile(annotationList, path);
            }
        }
        return annotationList;
    }

    public void saveAnnotation(Annotation annotation) {
        Reference location = annotation.getReference();
        BookCollection book = store.getBookCollection(location.getCollectionId());
        Book chapter = null;
        if (book != null) {
            chapter = book.getBook(location.getBookId());
        }
        if (chapter != null) {
            getReaderState().openBook(book, chapter);
            Chapter section = chapter.getChapter(location.getChapterNumber());
            // The saved file is loaded first, so the update applies on top of the stored
            // annotations. When no file exists, the section keeps its current list.
            loadAnnotations(book, chapter, section);
            section.getAnnotations().update(annotation.getId(), annotation.getData());
            section.refreshAnnotations();
            saveAnnotations(book, chapter, section);
        }
    }

    public void loadAnnotations(BookCollection book, Book chapter, Chapter section) {
        String filePath = buildFilePath(book, chapter, section);
        if (FileUtils.exists(filePath)) {
            AnnotationList annotationList = new AnnotationList();
            readAnnotationFile(annotationList, filePath);
            section.setAnnotations(annotationList);
        }
    }

    public void saveAnnotations(BookCollection book, Book chapter, Chapter section) {
        String filePath = buildFilePath(book, chapter, section);
        // A section with no annotations gets its file deleted rather than written out empty.
        if (section.hasAnnotations()) {
            AnnotationWriter writer = new AnnotationWriter();
            String contents = writer.write(book, chapter, section);
            // The parent directory is created before the write, because it may not exist yet.
            FileUtils.createFolder(FileUtils.getFolder(filePath));
            getHelper().writeText(filePath, contents);
        } else if (FileUtils.exists(filePath)) {
            FileUtils.deleteFile(filePath);
        }
    }
}
