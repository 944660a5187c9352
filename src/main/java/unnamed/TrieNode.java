/*
 * Character tree loaded depth-first from a data stream. Each node holds one char, an optional
 * suffix array and its children, and links back to its parent so its path can be rebuilt. read
 * consumes one node record and then, recursively, its children. getChild searches one level, and
 * findFirstLeaf descends to the first node that has a suffix or no children.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Узел префиксного дерева: символ, необязательный суффикс и дочерние узлы; читается из потока рекурсивно.
public class TrieNode
{

    private TrieNode(char c, TrieNode parent)
    {
        this.value = c;
        this.parent = parent;
        this.children = new ObjectList();
        // Adding itself to the parent's children is what builds the tree in read; the recursive
        // return value is not needed.
        if(parent != null)
            parent.children.add(this);
    }

    public TrieNode getChild(char c)
    {
        if(children == null)
            return null;
        for(int i = 0; i < children.size(); i++)
        {
            TrieNode child = (TrieNode)children.get(i);
            if(child.value == c)
                return child;
        }

        return null;
    }

    // Первый узел (в глубину), у которого есть суффикс или нет потомков
    public TrieNode findFirstLeaf()
    {
        if(children.size() == 0 || suffix != null)
        {
            return this;
        } else
        {
            TrieNode node = null;
            for(int i = 0; i < children.size(); i++)
                if((node = ((TrieNode)children.get(i)).findFirstLeaf()) != null)
                    break;

            return node;
        }
    }

    public char getChar()
    {
        return value;
    }

    public char[] getSuffix()
    {
        return suffix;
    }

    /**
     * Collects chars from this node up to the root and reverses them, so the root's char comes
     * first.
     */
    public String getWord()
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(TrieNode node = this; node != null; node = node.parent)
            stringbuffer.append(node.value);

        stringbuffer.reverse();
        String s = stringbuffer.toString();
        return s;
    }

    public static TrieNode read(DataInputStream datainputstream, TrieNode parent)
        throws IOException
    {
        // Record layout: a char, an int suffix length and that many chars, then an int child count
        // and that many child records. A count of zero or less means none.
        char c1 = datainputstream.readChar();
        TrieNode node = new TrieNode(c1, parent);
        int i = datainputstream.readInt();
        if(i > 0)
        {
            node.suffix = new char[i];
            for(int j = 0; j < i; j++)
                node.suffix[j] = datainputstream.readChar();

        }
        int k = datainputstream.readInt();
        if(k > 0)
        {
            for(int l = 0; l < k; l++)
                read(datainputstream, node);

        }
        return node;
    }

    private char value;
    private char suffix[];
    private TrieNode parent;
    private ObjectList children;
}
