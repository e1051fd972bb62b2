package com.obnetra.android.contacts;

/**
 * The finder ContactManagerProvider hands out: the same look-ups as IContactsFinder.
 */
public interface ContactsFinder extends IContactsFinder {
}
