package de.norlalin.htd.android.lib.client.dao;

/**
 * A document the tariff refers to (tariff JSON "references"): its type and URL.
 */
public class DocumentReference {

    private final String type;
    private final String url;
    private final String title;
    private final String description;

    public DocumentReference(String type, String url, String title, String description) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
    }
}
