/*
 * Declares an empty controller class with no fields or methods.
 */
package cc.evnolia.controller;

public class NewsViewer {
}
