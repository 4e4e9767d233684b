/*
 * Writes JSON to a file through a stack of jsonWriterHelper objects linked by their parent field.
 * startFileWithPath opens the output stream. Each startSectionisDictionary pushes a new helper
 * that becomes current, items are added through the current helper, and endSection ends it and
 * pops back to its parent. endFile ends every open section and then closes the stream.
 */
package android.medtunnel.com.MT.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JsonWriter {
    Activity ourMain;
    public File _file;
    public jsonWriterHelper _currentHelper;
    public String _path;
    public boolean _usePretty;
    FileOutputStream _ourFile;

    JsonWriter(Activity activity) {
        ourMain=activity;
        _currentHelper = new jsonWriterHelper();
        _currentHelper._owner = JsonWriter.this;
    }
    /**
     * Any existing file at the path is deleted first. Returns false, and logs an error, when no
     * stream was opened.
     */
    boolean startFileWithPath(String pathToFile, boolean pretty) {
        _path=pathToFile;
        _usePretty=pretty;
        File currentFile = new File(_path);
        currentFile.delete();
        try {
            // Written at the path itself, the same file that delete and cleanUp use.
            _ourFile = new FileOutputStream(currentFile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (_ourFile == null) {
            Log.e("JsonWriter", "no File for Json output");
            return false;
        }
        return true;
    }
    /**
     * The new helper's parent is the current one, so endSection can return to it.
     */
    void startSectionisDictionary(boolean dictionary ) {
        jsonWriterHelper newHelper = new jsonWriterHelper();
        newHelper._owner = JsonWriter.this;
        newHelper._parent = _currentHelper;
        _currentHelper =newHelper;
        _currentHelper.startSectionisDictionary(dictionary);
    }
    void endSection() {
        _currentHelper.endSection();
        _currentHelper = _currentHelper._parent;
    }
    void endFile()
    {
        // Ends all open sections, but not the root helper made by the constructor, which opened
        // none, before closing the stream.
        while (_currentHelper != null && _currentHelper._parent != null){
            endSection();
        }

        try {
            _ourFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _ourFile=null;
    }

    boolean addArrayObject(Object value){
        return _currentHelper.addArrayObject(value);
    }
    boolean addDictionaryItemWithName(String name, Object value) {
        return _currentHelper.addDictionaryItemWithName(name, value);
    }
    /**
     * Deletes the output file at the last path given and forgets that path.
     */
    void cleanUp(){
        if (_path !=null)
            _file =  new File(_path);
        _file.delete();
        _path = null;
    }
    /**
     * Finishes the file only while a stream is still open, since endFile sets the stream to null.
     */
    void dealloc(){
        if (_ourFile !=null) {
            endFile();
        }
    }

}
