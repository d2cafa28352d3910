/*
 * Parses the second level of the category tree: each object gives a name, an href and, when its
 * "children" array is non-empty, a list of ThridCategory entries.
 */
package br.com.renlavio.core.model;

import br.com.renlavio.core.ECommerceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCategory implements CategoryInterface {
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_HREF = "href";
    private static final String JSON_KEY_SUBSUBCATEGORIES = "children";

    private String mName;
    private String mHref;
    /**
     * Stays null when there are no third-level entries, which is what hasThridCategories tests.
     */
    private ArrayList<ThridCategory> mThridCategories = null;

    public ArrayList<ThridCategory> getThridCategories() {
        return mThridCategories;
    }

    public boolean hasThridCategories() {
        return mThridCategories != null ;
    }

    public void setThridCategories(ArrayList<ThridCategory> thridCategories) {
        mThridCategories = thridCategories;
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
     * A null array returns null; every element must be a JSON object or the cast throws
     * ClassCastException.
     */
    public static ArrayList<SubCategory> fromJSONArray(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        }

        ArrayList<SubCategory> categories = new ArrayList<SubCategory>();
        for (int i = 0; i < json.length(); i++) {
            categories.add(fromJSONObject((JSONObject) json.get(i)));
        }

        return categories;
    }

    private static SubCategory fromJSONObject(JSONObject jsonObj) throws JSONException {
        SubCategory category = new SubCategory();
        category.setName(ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_NAME, ""));
        category.setHref(ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_HREF, ""));

        // Unlike in Category, any failure reading "children", including a missing key or a bad
        // child, is swallowed here. This leaves the third level null while name and href are kept.
        try {
            JSONArray jsonArray = jsonObj.getJSONArray(JSON_KEY_SUBSUBCATEGORIES);
            // An empty "[]" array also leaves the list null, so hasThridCategories is false for
            // it.
            if (!jsonArray.toString().equals("[]")) {
                category.setThridCategories(ThridCategory.fromJSONArray(jsonObj.getJSONArray(JSON_KEY_SUBSUBCATEGORIES)));
            }
        } catch (Exception e) { }

        return category;
    }
}
