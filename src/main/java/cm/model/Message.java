package cm.model;

/**
 * An item of MessageQueue. The queue only stores and hands back the items, so the type carries no
 * members of its own yet.
 */
public class Message {
}
