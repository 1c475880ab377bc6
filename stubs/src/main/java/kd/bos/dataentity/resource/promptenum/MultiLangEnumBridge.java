/*
 * Stand-in for the platform's multi-language text: the given text.
 */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        // Resource id and project are ignored here and the text comes back as given, unlike the
        // platform, which looks the text up by them for the current language.
        return ResManager.loadKDString(text, resourceId, project);
    }
}
