package com.fenreria.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Base of every stats event. An app's event is a named (not anonymous or local) class whose
 * fields, named by @SerializedName where given, make its JSON; getModule names the group
 * ("productItemsMap" key) the event is uploaded under.
 */
public abstract class StatsEvent {
    private static final Gson GSON = new Gson();

    /**
     * The event's name, used in log messages.
     */
    public abstract String getName();

    /**
     * The module the event is grouped under when uploaded.
     */
    public abstract String getModule();

    /**
     * The event's fields (those of its superclasses included; null ones left out) plus "module".
     */
    public JsonObject toJson() {
        JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
        json.addProperty("module", getModule());
        return json;
    }
}
