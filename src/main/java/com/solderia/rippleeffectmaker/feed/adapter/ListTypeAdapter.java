/*
 * Gson adapter that turns a JSON value into a List of one fixed element class. It accepts a single
 * object, an array of objects, or any other value. read passes straight to readList. readList
 * deserializes each element with a new Gson that has ListTypeAdapterFactory registered, so List
 * fields inside elements follow the same rules. Writing goes through writeList.
 */
package com.solderia.rippleeffectmaker.feed.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTypeAdapter<T> extends TypeAdapter {
    /**
     * The class each JSON element is parsed into. The factory sets it from the declared list's
     * first type argument.
     */
    private Class<T> elementType;

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        // This cast is unchecked, so value must be a List for the call to make sense.
        writeList(out, (List<T>) value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readList(in);
    }

    public ListTypeAdapter(Class<T> elementType) {
        this.elementType = elementType;
    }

    public void writeList(JsonWriter out, List<T> value)  {

    }

    // Accepts either a single object or an array of objects and always returns a list
    public List<T>  readList(JsonReader in) throws IOException {
        List<T> list = new ArrayList<>();
        // The factory is registered here so nested lists are also read leniently. For example, a
        // List<Item> field inside an element that holds {"a":1} instead of an array becomes a
        // one-element list.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ListTypeAdapterFactory())
                .create();
        // peek does not consume anything. Each branch must consume exactly one whole value so the
        // enclosing reader stays in step for the next field.
        if (in.peek() == JsonToken.BEGIN_OBJECT) {
            T obj =  gson.fromJson(in, elementType);
            list.add(obj);
        } else if (in.peek() == JsonToken.BEGIN_ARRAY) {
            in.beginArray();
            while (in.hasNext()) {
                T obj = gson.fromJson(in, elementType);
                list.add(obj);
            }
            in.endArray();
        } else if (in.peek() == JsonToken.NULL) {
            // A JSON null is consumed and gives an empty list rather than a null list.
            in.nextNull();
        } else {
            // Any other value (string, number, boolean) is consumed and gives an empty list.
            in.skipValue();
        }
        return list;
    }

}
