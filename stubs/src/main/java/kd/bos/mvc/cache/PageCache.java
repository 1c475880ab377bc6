/*
 * Stand-in for the platform's page cache of a page id.
 */
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;

public class PageCache extends IPageCache {

    public PageCache(String pageId, boolean batchSave) {
        super(pageId);
    }
}
