/*
 * Declares an empty public class with no fields, methods or tests.
 */
package com.galvitor.fs;

public class HBaseAdminImplTest {
}
