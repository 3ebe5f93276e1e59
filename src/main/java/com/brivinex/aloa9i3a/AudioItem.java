/*
 * One playlist track: title, source url, description and track type.
 */
package com.brivinex.aloa9i3a;

final class AudioItem {
    String title;
    String url;
    String description;
    String trackType;
}
