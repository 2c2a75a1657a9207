package com.lanmetra.thechurchapp.dataObjects;

/**
 * The state of a load when it failed. Nothing in the app reads it yet.
 */
public class AppLoadContext {
}
