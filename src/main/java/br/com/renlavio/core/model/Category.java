/*
 * Parses the top level of the category tree from a JSON array: each object gives a name, an href
 * and a "children" array that SubCategory parses into the next level.
 */
package br.com.renlavio.core.model;

import br.com.renlavio.core.ECommerceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements CategoryInterface {
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_HREF = "href";
    private static final String JSON_KEY_SUBCATEGORIES = "children";

    private String mName;
    private String mHref;
    private ArrayList<SubCategory> mSubCategories;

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

    public ArrayList<SubCategory> getSubCategories() {
        return mSubCategories;
    }

    public void setSubCategories(ArrayList<SubCategory> subCategories) {
        mSubCategories = subCategories;
    }

    /**
     * Returns null rather than an empty list for a null array; every element must be a JSON object
     * or the cast throws ClassCastException.
     */
    public static ArrayList<Category> fromJSONArray(JSONArray json) throws JSONException {
        if (json == null) {
            return null;
        }

        ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < json.length(); i++) {
            categories.add(fromJSONObject((JSONObject) json.get(i)));
        }

        return categories;
    }

    private static Category fromJSONObject(JSONObject jsonObj) throws JSONException {
        Category category = new Category();
        category.setName(ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_NAME, ""));
        category.setHref(ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_HREF, ""));

        // This lookup is not wrapped as it is in SubCategory, so a missing or non-array "children"
        // key throws JSONException out of fromJSONArray.
        JSONArray jsonArray = jsonObj.getJSONArray(JSON_KEY_SUBCATEGORIES);
        // An empty array prints as "[]", so a category without children keeps a null list, not an
        // empty one.
        if (!jsonArray.toString().equals("[]")) {
            category.setSubCategories(SubCategory.fromJSONArray(jsonObj.getJSONArray(JSON_KEY_SUBCATEGORIES)));
        }

        return category;
    }
}
