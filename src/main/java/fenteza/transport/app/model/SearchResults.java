package fenteza.transport.app.model;

/**
 * The results of a search; AdapterScheds only declares a field of this type.
 */
public class SearchResults {
}
