/*
 * Stand-in for Firebase (com.google.firebase), which the registry does not serve: the entry point
 * that the analytics extension hangs on.
 */
package com.google.firebase.ktx

object Firebase
