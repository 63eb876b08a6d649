/*
 * Declares an empty class with no fields or methods.
 */
package com.calnelio.tsm.registry.storage;

public class StorageStub
{
}
