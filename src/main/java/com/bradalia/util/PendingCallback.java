/*
 * Collects pending objects in a synchronized list and calls the inherited execute each time
 * publish leaves the list empty; subscribe ignores duplicates, and publishing while nothing is
 * pending calls execute straight away.
 */
package com.bradalia.util;

import java.util.ArrayList;
import java.util.List;

public class PendingCallback extends Callback
{
    List list = new ArrayList();
    
    public PendingCallback(Object object, String methodName, Class... argTypes)
    {
        super(object, methodName, argTypes);
    }
    
    public synchronized void clear()
    {
        list.clear();
    }

    public synchronized void subscribe(Object pending)
    {
        if (list.indexOf(pending) == -1)
        {
            list.add(pending);
        }
    }
    
    public synchronized void publish(Object val)
    {
        if (list.indexOf(val) != -1)
        {
            list.remove(val);
        }
        if (list.size() == 0)
        {
            execute();
        }
    }

}
