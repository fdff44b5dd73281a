/*
 * Base model for catalogue entries, plus the Gson the client reads with. ByTypeFactory claims only
 * values declared as Item: it reads each JSON object into a tree, looks at its type, and hands the
 * tree to the adapter of the class classFor names, so mixed lists such as Category.objects hold
 * Work, Series and other subclasses.
 */
package com.cyrelor.base.net.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * A catalogue entry. type is one of "work", "series", "bundle", "collection", "category",
 * "video", "link", "bio"; {@link #GSON} reads an Item as the subclass its type names.
 */
public class Item {

    /** The Gson the app reads the service's JSON with: an Item becomes Work, Series, Category, Link or Video by its type. */
    public static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new ByTypeFactory()).create();

    public String id;
    public String type;
    public String name;
    public String sortableName;
    /** Store product ids this item is sold under. */
    public List<String> skus;
    /** Sold (needs a purchase) rather than given away. */
    public boolean paid;
    /** Free to claim now, even when paid. */
    public boolean free;

    /**
     * Returns free alone; paid plays no part.
     */
    public boolean isFree() {
        return free;
    }

    /**
     * Types without a subclass here, such as "bundle", "collection" and "bio", and a null type all
     * map to Item.
     */
    static Class<? extends Item> classFor(String type) {
        if (type == null) {
            return Item.class;
        }
        switch (type) {
            case "work":
                return Work.class;
            case "series":
                return Series.class;
            case "category":
                return Category.class;
            case "link":
                return Link.class;
            case "video":
                return Video.class;
            default:
                return Item.class;
        }
    }

    /** Picks the subclass by the JSON "type" for values declared as Item. */
    private static final class ByTypeFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> token) {
            // Only the exact Item type is handled; declared subclasses such as Work fall through
            // to Gson's reflective adapter, which also keeps the subclass lookups in read from
            // coming back here.
            if (token.getRawType() != Item.class) {
                return null;
            }
            final TypeAdapter<JsonElement> trees = gson.getAdapter(JsonElement.class);
            // The delegate skips this factory, so writing or reading a plain Item does not
            // recurse.
            final TypeAdapter<Item> plain = gson.getDelegateAdapter(this, TypeToken.get(Item.class));
            return (TypeAdapter<T>) new TypeAdapter<Item>() {
                @Override
                public void write(JsonWriter out, Item value) throws IOException {
                    if (value == null || value.getClass() == Item.class) {
                        plain.write(out, value);
                    } else {
                        ((TypeAdapter<Item>) gson.getAdapter(value.getClass())).write(out, value);
                    }
                }

                @Override
                public Item read(JsonReader in) throws IOException {
                    JsonElement tree = trees.read(in);
                    if (tree == null || tree.isJsonNull()) {
                        return null;
                    }
                    // A non-null value must be a JSON object; getAsJsonObject throws on arrays and
                    // primitives.
                    JsonObject object = tree.getAsJsonObject();
                    // A missing or JSON-null type gives null, so classFor returns Item; for
                    // example {"type":"work"} becomes a Work and {"type":"bundle"} a plain Item.
                    String type = object.has("type") && !object.get("type").isJsonNull()
                            ? object.get("type").getAsString() : null;
                    Class<? extends Item> cls = classFor(type);
                    return cls == Item.class ? plain.fromJsonTree(tree) : gson.getAdapter(cls).fromJsonTree(tree);
                }
            };
        }
    }
}
