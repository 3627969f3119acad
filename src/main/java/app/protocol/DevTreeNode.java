/*
 * Mutable record filled by setters. The tree is held as parent links: each node names only the id
 * above it and never its children.
 */
package app.protocol;

/**
 * A device of the tree a firmware burn walks: its id (six hex digits) and the id of the node
 * above it, empty at the root.
 */
public class DevTreeNode {
    private String id;
    private String preNode;

    public void setId(String id) {
        this.id = id;
    }

    public String getPreNode() {
        return preNode;
    }

    public void setPreNode(String preNode) {
        this.preNode = preNode;
    }
}
