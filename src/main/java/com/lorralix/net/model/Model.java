package com.lorralix.net.model;

/**
 * The base of the objects the translation service sends.
 */
public abstract class Model {
}
