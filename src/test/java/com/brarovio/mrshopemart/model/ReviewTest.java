/*
 * Checks how Review reads JSON under Robolectric, which supplies Android's org.json: both
 * constructor modes on one object, a missing photo, and fromJsonArray over mixed elements.
 */
package com.brarovio.mrshopemart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * Unquoted keys and single quotes are accepted by org.json. The image keys come out of order,
     * with image3 null and image4 absent, to test both ordering and gaps.
     */
    private static final String FULL = "{photo:'p.png',name:'Rina',comment:null,rating:4,image2:'b',image:'a',image3:null,image5:'e'}";

    @Test
    public void bothModesReadTheImagesInKeyOrderWithoutGaps() throws Exception {
        // Modes 0 and 1 must give the same fields for this input.
        for (int mode = 0; mode <= 1; mode++) {
            Review review = new Review(new JSONObject(FULL), mode);
            assertEquals("Rina", review.name);
            assertNull(review.comment);
            assertEquals(4, review.rating);
            // e follows b directly, because both the null image3 and the absent image4 are
            // dropped.
            assertEquals(Arrays.asList("a", "b", "e"), review.images);
        }
    }

    @Test
    public void aReviewWithoutPhotoLeavesTheLaterFieldsUnset() throws Exception {
        // Without photo, name, images and rating are expected to stay at their defaults, even
        // though name, rating and image are present.
        Review review = new Review(new JSONObject("{name:'Rina',rating:4,image:'a'}"), 0);
        assertNull(review.name);
        assertNull(review.images);
        assertEquals(0, review.rating);
    }

    @Test
    public void fromJsonArraySkipsElementsThatAreNotObjects() throws Exception {
        // The string and number elements are skipped, so only the object is left.
        List<Review> reviews = Review.fromJsonArray(new JSONArray("[" + FULL + ", 'text', 3]"));
        assertEquals(1, reviews.size());
        assertEquals("p.png", reviews.get(0).photo);
    }
}
