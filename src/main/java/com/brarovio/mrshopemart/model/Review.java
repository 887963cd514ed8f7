/*
 * Builds a Review from one JSON object. Photo and name are required strings, comment becomes null
 * and rating 0 when missing or JSON null, and images collects the values of up to five image keys.
 * Modes 0 and 1 run the same parsing, and the two static methods map a JSONArray to a list using
 * mode 0 or mode 1. A JSONException stops parsing midway: with photo present but name missing,
 * photo is set while name, comment and images stay null and rating stays 0.
 */
package com.brarovio.mrshopemart.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {

    /**
     * Their order fixes the order of the images list.
     */
    private static final String[] imageKeys = {"image",
                                               "image2",
                                               "image3",
                                               "image4",
                                               "image5"};

    public String photo;
    public String name;
    public String comment;
    public ArrayList<String> images;
    public int rating;

    public Review(JSONObject jsonObject, int mode) {
        // Any mode other than 0 or 1 matches no case, leaving every field null or 0.
        switch (mode) {
            case 0:
                try {
                    this.photo      = jsonObject.getString("photo");
                    this.name       = jsonObject.getString("name");
                    this.comment    = jsonObject.isNull("comment") ? null : jsonObject.getString("comment");
                    // org.json's getInt also accepts a numeric string such as "4"; a non-numeric
                    // value throws and ends parsing here.
                    this.rating     = jsonObject.isNull("rating") ? 0 : jsonObject.getInt("rating");

                    this.images = new ArrayList<>();

                    for (int i=0; i<imageKeys.length; i++) {
                        // isNull is true for missing keys and JSON null alike, so
                        // {"image":"a.jpg","image3":"c.jpg"} gives [a.jpg, c.jpg] with no gaps.
                        if (!jsonObject.isNull(imageKeys[i]))
                            this.images.add(jsonObject.getString(imageKeys[i]));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    this.photo      = jsonObject.getString("photo");
                    this.name       = jsonObject.getString("name");
                    this.comment    = jsonObject.isNull("comment") ? null : jsonObject.getString("comment");
                    this.rating     = jsonObject.isNull("rating") ? 0 : jsonObject.getInt("rating");

                    this.images = new ArrayList<>();

                    for (int i=0; i<imageKeys.length; i++) {
                        if (!jsonObject.isNull(imageKeys[i]))
                            this.images.add(jsonObject.getString(imageKeys[i]));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public static ArrayList<Review> fromJsonArray(JSONArray jsonObjects) {
        ArrayList<Review> results = new ArrayList<Review>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // An element that is not an object is skipped, so the result can be shorter than
                // the input.
                results.add(new Review(jsonObjects.getJSONObject(i), 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    public static ArrayList<Review> fromJsonArrayMode1(JSONArray jsonObjects) {
        ArrayList<Review> results = new ArrayList<Review>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                results.add(new Review(jsonObjects.getJSONObject(i), 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }
}
