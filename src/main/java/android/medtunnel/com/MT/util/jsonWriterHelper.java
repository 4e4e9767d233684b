/*
 * Streams one JSON object or array into the owner's file as items arrive, without building it in
 * memory. startSectionisDictionary writes the opening brace or bracket and records which one it
 * wrote. Each add call turns a value into JSON text and hands it to writeObjectToFile, and
 * endSection writes the matching closer. Calls must run start, then adds, then end on one helper,
 * since the isDictionary and finishedFirstItem fields carry state between them. Write and
 * conversion errors are printed and swallowed, so the file can be left holding partial JSON.
 */
package android.medtunnel.com.MT.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class jsonWriterHelper {
    /**
     * Sets isDictionary before writing, so endSection later picks the closer that matches this
     * opener.
     */
    void startSectionisDictionary(boolean type)
    {
        isDictionary = type;
        if ( type )
        {
            try {
                _owner._ourFile.write("{".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                _owner._ourFile.write("[".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    void endSection()
    {
        if ( isDictionary )
        {
            try {
                _owner._ourFile.write("}".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                _owner._ourFile.write("]".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Passes a null name so that writeObjectToFile adds no key, as array elements need.
     */
    boolean addArrayObject(Object value)
    {
        return objectToData( null, value);
    }
    boolean addDictionaryItemWithName(String name, Object value)
    {
        android.util.Log.e("jSonHelper" , "name:" + name );
        return objectToData( name , value );
    }

    /**
     * Writes something only for a list when _usePretty is set, for a String, or for a Map. Null,
     * any other type, or a conversion that yields no text returns false and writes nothing, not
     * even a comma.
     */
    boolean objectToData(String name, Object value)
    {
        if ( value == null ) return false;
        String data = null;
        if ( _owner._usePretty && value instanceof ArrayList )
        {
            try {
                data = (String) JsonUtils.toJson(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ( data == null ) return false;
            android.util.Log.e("jSonHelper" , "data:" + data );
            writeObjectToFile( name, data );
            return true;
        }
        if ( value instanceof String )
        {
            ArrayList list = new ArrayList<String>();
            list.add((String) value);
            try {
                data = JsonUtils.toJson(list).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ( data == null ) return false;
            // The one-element array without its brackets is the quoted, escaped string.
            String str = data.substring(1,data.length()-1);
            writeObjectToFile( name, str );
            return true;
        }
        if ( value instanceof Map )
        {
            try {
                data = JsonUtils.toJson(value).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ( data == null ) return false;
            writeObjectToFile( name, data );
            return true;
        }

        return false;
    }

    void writeObjectToFile(String name, String data )
    {
        android.util.Log.e("jSonHelper" , "write:" + name + "::" + data );
        // A comma goes before every item but the first, so adding a, b and c writes a,b,c.
        if ( finishedFirstItem )
        {
            try {
                _owner._ourFile.write(",".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finishedFirstItem = true;
        // array items come without a name
        if ( name != null && name.length() > 0 )
        {
            String nameString = "\"" + name +"\":";
            try {
                _owner._ourFile.write(nameString.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            _owner._ourFile.write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    jsonWriterHelper _parent;
    JsonWriter _owner;
    boolean isDictionary;
    /**
     * Starts false, so the first item after construction gets no leading comma.
     */
    boolean finishedFirstItem;
}
