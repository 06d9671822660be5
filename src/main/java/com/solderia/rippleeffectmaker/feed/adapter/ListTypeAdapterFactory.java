/*
 * Gson factory that supplies a ListTypeAdapter for any type whose raw class is List or ArrayList.
 * The element class comes from the first generic argument. For every other type it returns null,
 * so Gson falls back to its own adapters.
 */
package com.solderia.rippleeffectmaker.feed.adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class ListTypeAdapterFactory implements TypeAdapterFactory {

    // Only List and ArrayList get the custom adapter; null leaves other types to Gson
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        ListTypeAdapter<T> listAdapter = null;
        try {
            if (type.getRawType() == ArrayList.class || type.getRawType() == List.class) {
                // For a raw List the cast to ParameterizedType throws. For a generic argument such
                // as List<List<String>>, the cast to Class throws. Both are caught, and create
                // returns null.
                Class<T> elementClazz = (Class<T>) ((ParameterizedType) type.getType()).getActualTypeArguments()[0];
                listAdapter = new ListTypeAdapter<>(elementClazz);
            }
        } catch (Exception e) {
            // The exception is only printed, and listAdapter stays null.
            e.printStackTrace();
        }
        return listAdapter;
    }


}
