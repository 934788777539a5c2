// Stand-in for Play Core's ReviewInfo (the app store): the ticket for one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
