/*
 * Declares an activity with no behaviour beyond AppCompatActivity's own.
 */
package com.zennono.onlinetv;

import androidx.appcompat.app.AppCompatActivity;

public class SelectOffers extends AppCompatActivity {
}
