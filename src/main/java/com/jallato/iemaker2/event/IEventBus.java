/*
 * Single callback through which a receiver gets any event as an Object and dispatches on its type.
 */
package com.jallato.iemaker2.event;

public interface IEventBus {

    void onEvent(Object object);

}
