package com.brasanix.ad.android.model;

/**
 * Stand-in for the maker's ad SDK model: an ad that is never filled, since no ad is shown.
 */
public class AdModel {
}
