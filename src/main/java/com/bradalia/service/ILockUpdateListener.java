/*
 * Single-method listener that is handed a lock name through lockUpdated.
 */
package com.bradalia.service;

public interface ILockUpdateListener
{
    public void lockUpdated(String lockName);
}
