/*
 * Declares a subclass that adds no members, so every behaviour comes from LcgActivity.
 */
package com.elnerel.MauMau;

import com.selrevan.App.LcgActivity;

public class MauMau extends LcgActivity {
}
