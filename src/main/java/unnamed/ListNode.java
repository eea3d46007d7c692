/*
 * Node of a singly linked chain holding a key, a hash and a payload; copy duplicates the whole
 * chain and shares payload references.
 */
package unnamed;

/*
 * A class representing the list node.
 * 
 */
class ListNode {

    /*
     * attributes
     */
    int key;
    int hash;
    ListNode next;
    Object payload;

    /*
     * copy
     */
    protected Object copy(){
        final ListNode ret = new ListNode();
        ret.hash=hash;
        ret.key=key;
        ret.payload=payload;
        // Recurses once per following node, so the depth equals the chain length.
        ret.next = next!=null? (ListNode)next.copy() : null;
        return ret;
    }
}
