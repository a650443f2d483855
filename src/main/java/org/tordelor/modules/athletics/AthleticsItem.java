/*
 * Plain mutable holder. AthleticsActivity sets only searchParm before handing the item to the news
 * list.
 */
package org.tordelor.modules.athletics;

import java.util.List;

import org.tordelor.common.story.StoryItem;

/**
 * The news of one sport (or of the top news): the stories loaded so far, how many more the server
 * holds, and the sport key the news is asked for with.
 */
public class AthleticsItem {
    public List<StoryItem> newsItems;
    public int moreStories;
    public String searchParm;
}
