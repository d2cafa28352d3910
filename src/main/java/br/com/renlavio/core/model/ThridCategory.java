/*
 * Parses the third and last level of the category tree: each JSON object gives only a name and an
 * href, with missing values replaced by the empty-string defaults passed to ECommerceUtils.
 */
package br.com.renlavio.core.model;

import br.com.renlavio.core.ECommerceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThridCategory implements CategoryInterface {
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_HREF = "href";
    private static final String JSON_KEY_SUBSUBCATEGORIES = "children";

    private String mName;
    private String mHref;
    /**
     * fromJSONObject never reads "children", so this list is null unless setSubCategories is
     * called.
     */
    private ArrayList<ThridCategory> mSubCategories = null;

    public ArrayList<ThridCategory> getSubCategories() {
        return mSubCategories;
    }

    public void setSubCategories(ArrayList<ThridCategory> subCategories) {
        mSubCategories = subCategories;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getHref() {
        return mHref;
    }

    public void setHref(String href) {
        mHref = href;
    }

    /**
     * Returns null for a null array; each element must be a JSON object or the cast throws
     * ClassCastException.
     */
    public static ArrayList<ThridCategory> fromJSONArray(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        }

        ArrayList<ThridCategory> categories = new ArrayList<ThridCategory>();
        // The result keeps the array's order, one entry per element.
        for (int i = 0; i < json.length(); i++) {
            categories.add(fromJSONObject((JSONObject) json.get(i)));
        }

        return categories;
    }

    private static ThridCategory fromJSONObject(JSONObject jsonObj) throws JSONException {
        ThridCategory thridCategory = new ThridCategory();
        thridCategory.setName(ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_NAME, ""));
        thridCategory.setHref(ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_HREF, ""));

        return thridCategory;
    }
}
