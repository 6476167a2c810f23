/*
 * Stores CityItem objects by city id in a BaseCache under "cities", saving each item's JSON and
 * rebuilding a CityItem from it on load.
 */
package com.qualadex.vkontakte.api.cache;

import com.qualadex.vkontakte.api.model.CityItem;

import org.json.JSONObject;

public class CityCache extends BaseCache {
    @Override
    protected String getCacheName() {
        return "cities";
    }

    @Override
    protected int getCacheVersion() {
        return 1;
    }

    public void saveCity(CityItem city) {
        super.saveObject(city.id, city.json);
    }

    /**
     * Returns null when the id is in neither memory nor disk.
     */
    public CityItem getCity(long id) {
        JSONObject obj = super.loadObject(id);
        if (obj == null) {
            return null;
        }
        return new CityItem(obj);
    }
}
