/*
 * Declares an empty type with no fields or methods.
 */
package com.ixnotor.amthal.model;

public class UserInfo {
}
