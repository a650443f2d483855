/*
 * Plain holder. AthleticsActivity passes gender to the model to fetch that gender's sports.
 */
package org.tordelor.modules.athletics;

/**
 * A gender the sports are grouped by: its key and its title.
 */
public class AthleticsGenderItem {
    public String gender;
    public String title;
}
