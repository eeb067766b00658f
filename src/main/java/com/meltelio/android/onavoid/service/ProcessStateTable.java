/*
 * A HashMap from String keys to Integer values that adds no behavior of its own.
 */
package com.meltelio.android.onavoid.service;

import java.util.HashMap;

public class ProcessStateTable extends HashMap<String,Integer>{

}
