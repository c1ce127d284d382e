package valrarix._datafeed;

/**
 * Marker for the objects a feed's parser delivers to; each feed's listener interface extends it.
 */
public interface DataFeedListener {
}
