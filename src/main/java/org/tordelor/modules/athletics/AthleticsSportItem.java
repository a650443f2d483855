/*
 * Plain holder. key goes into the sport extra when the sport is opened; title and gendertitle make
 * up both the row and the sport screen's title.
 */
package org.tordelor.modules.athletics;

/**
 * A sport: its key, its title, the title of its gender and its icon's URL.
 */
public class AthleticsSportItem {
    public String key;
    public String title;
    public String gendertitle;
    public String icon;
}
