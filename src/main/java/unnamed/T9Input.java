/*
 * Predictive keypad text entry: key presses build a sequence of up to six keys, which is matched
 * against a static letter trie to produce candidate words, and the letters that may follow the
 * current candidate are offered for selection. With digit keys each key stands for several letters
 * and every matching trie path is kept; in text mode the typed letters are followed exactly. After
 * a letter or word is committed, a static word table supplies follow-up words. updateCandidates
 * reads nodeTable without a null check, so loadNodeTable has to run before keys are handled, and
 * subclasses show the state through the abstract hooks.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public abstract class T9Input extends AbstractAnimatedWidget {
   /**
    * Root trie nodes keyed by their character, shared by every instance.
    */
   private static Hashtable nodeTable = null;
   /**
    * Follow-up words keyed by a character, shared by every instance.
    */
   private static Hashtable wordTable = null;
   public static int confirmKey = Platform.softKeyRight;
   // Letters on the phone keys 2..9
   private static char[][] keyLetters = new char[][]{{'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
   /**
    * Letters per page for the paging branch of isLoaded; this class never assigns it.
    */
   protected int pageSize;
   /**
    * Candidate words for the current key sequence; wordIndex picks the one whose next letters are
    * shown.
    */
   protected ObjectList candidates = new ObjectList();
   protected int wordIndex;
   /**
    * Letters that may follow the current candidate; scrollOffset is the highlighted one.
    */
   protected ObjectList displayLetters = new ObjectList();
   protected int scrollOffset;
   /**
    * Holds keyLetters indices (key code minus that of '2') for digit keys or raw char codes in
    * text mode; sequenceLen is the index of the last entry, -1 when empty.
    */
   private int[] keySequence;
   private int sequenceLen;
   /**
    * True while follow-up words from wordTable are offered in wordChoices, with wordChoiceIndex as
    * the current one.
    */
   private boolean inWordMode;
   protected String[] wordChoices;
   protected int wordChoiceIndex;
   /**
    * While set, types 2 and 5 cycle candidate words, and type 6 clears it.
    */
   protected boolean selectingLetter;

   /**
    * Replaces the table, then reads a count followed by that many nodes; on an exception the stack
    * trace is printed and the nodes read so far remain.
    */
   public static void loadNodeTable(DataInputStream in) {
      try {
         nodeTable = new Hashtable();
         int numNodes = in.readInt();
         if (numNodes > 0) {
            for (int i = 0; i < numNodes; ++i) {
               TrieNode node = TrieNode.read(in, null);
               nodeTable.put(new Character(node.getChar()), node);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each entry is a char key, a word count, then each word as a length byte followed by that many
    * chars. Entries with no words are not stored, and an exception leaves the entries read so far.
    */
   public static void loadWordTable(DataInputStream in) {
      try {
         wordTable = new Hashtable();
         int numEntries = in.readInt();
         if (numEntries > 0) {
            for (int i = 0; i < numEntries; ++i) {
               char key = in.readChar();
               int numWords = in.readInt();
               if (numWords > 0) {
                  String[] words = new String[numWords];

                  for (int j = 0; j < numWords; ++j) {
                     byte wordLen = in.readByte();
                     char[] cs = new char[wordLen];

                     for (int k = 0; k < wordLen; ++k) {
                        cs[k] = in.readChar();
                     }

                     words[j] = new String(cs);
                  }

                  wordTable.put(new Character(key), words);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public T9Input(int xPos, int yPos, int wd, int ht) {
      super(1, xPos, yPos, wd, ht, false);
      this.wordIndex = 0;
      this.scrollOffset = 0;
      this.keySequence = new int[6];
      this.sequenceLen = -1;
      this.inWordMode = false;
      this.wordChoices = null;
      this.wordChoiceIndex = -1;
   }

   /**
    * Main key handler, returning true when the key was used. It checks, in order, the confirm key,
    * backspace, digits 2..9 outside text mode, letters in text mode, '*', and the mapped key types
    * 2/5, 8 and 1/6; any other key is left unhandled.
    */
   public final boolean isLoaded(int key) {
      boolean handled = false;
      int type = Platform.mapKey(key);
      if (key == confirmKey) {
         this.finishHiding();
         handled = true;
      } else if (key == TextEditor.backspaceKey) {
         if (this.selectingLetter) {
            // Backspace closes the input when at most one key has been entered or word mode has no
            // choices; otherwise it leaves word mode or drops the last key.
            if (!this.inWordMode && this.sequenceLen <= 0 || this.inWordMode && this.wordChoices == null) {
               this.finishHiding();
            } else if (this.inWordMode) {
               this.wordChoices = null;
               this.wordChoiceIndex = -1;
               this.inWordMode = false;
               this.applyAnchor();
            } else {
               --this.sequenceLen;
               this.updateCandidates(!TextEditor.textMode);
            }
         } else {
            // Outside letter selection, backspace first switches into it, passing -1 as the
            // previous index.
            this.selectingLetter = true;
            this.setAlphaValue(-1);
            this.onLetterChanged(-1);
         }

         handled = true;
      } else if (!TextEditor.textMode && key >= 50 && key <= 57) {
         this.wordChoices = null;
         this.wordChoiceIndex = -1;
         this.inWordMode = false;
         // A seventh key is refused through onStateChanged(false); otherwise the key code minus
         // 50, the code of '2', is stored as an index into keyLetters.
         if (this.sequenceLen < this.keySequence.length - 1) {
            ++this.sequenceLen;
            this.keySequence[this.sequenceLen] = key - 50;
            this.updateCandidates(!TextEditor.textMode);
         } else {
            this.onStateChanged(false);
         }

         handled = true;
      } else if (TextEditor.textMode && (key >= 'a' && key <= 'z' || key >= 'A' && key <= 'Z')) {
         this.wordChoices = null;
         this.wordChoiceIndex = -1;
         this.inWordMode = false;
         if (this.sequenceLen < this.keySequence.length - 1) {
            ++this.sequenceLen;
            // Letters are stored as their own char codes, which updateCandidates then follows
            // exactly.
            this.keySequence[this.sequenceLen] = key;
            this.updateCandidates(!TextEditor.textMode);
         } else {
            this.onStateChanged(false);
         }

         handled = true;
      } else if (key == 42) {
         if (!this.inWordMode) {
            int old = this.wordIndex;
            ++this.wordIndex;
            if (this.wordIndex >= this.candidates.size()) {
               this.wordIndex = 0;
            }

            this.setAlphaValue(old);
            this.refreshLetters();
            this.onLetterChanged(-1);
         }

         handled = true;
      } else if (type == 2 || type == 5) {
         if (this.selectingLetter) {
            if (!this.inWordMode) {
               int oldWordIndex = this.wordIndex;
               this.wordIndex += type == 5 ? 1 : -1;
               if (this.wordIndex < 0) {
                  this.wordIndex = this.candidates.size() - 1;
               } else if (this.wordIndex > this.candidates.size() - 1) {
                  this.wordIndex = 0;
               }

               this.setAlphaValue(oldWordIndex);
               this.refreshLetters();
               this.onLetterChanged(-1);
            }
         } else if (this.inWordMode) {
            if (this.wordChoices != null && this.wordChoices.length > 0) {
               this.wordChoiceIndex = this.moveChoice(0, type == 5 ? 1 : -1);
            }
         } else if (this.displayLetters.size() > 1) {
            int oldOffset = this.scrollOffset;
            this.scrollOffset += type == 5 ? 1 : -1;
            if (this.scrollOffset < 0) {
               this.scrollOffset = this.displayLetters.size() - 1;
            } else if (this.scrollOffset >= this.displayLetters.size()) {
               this.scrollOffset = 0;
            }

            this.onLetterChanged(oldOffset);
         }

         handled = true;
      } else if (type != 1 && type != 6) {
         // Type 8 commits: in word mode the chosen word goes out with event 259 and the words
         // following its last character become the new choices; otherwise the sequence is cleared
         // and the highlighted letter goes out as the event's int argument.
         if (type == 8) {
            if (this.inWordMode) {
               String choice = this.wordChoices[this.wordChoiceIndex];
               if (this.eventHandler != null) {
                  this.eventHandler.commandAction2(this, 259, choice, 0);
               }

               // Offer the words that may follow the last character of the chosen one
               this.wordChoices = (String[])wordTable.get(new Character(choice.charAt(choice.length() - 1)));
               if (this.wordChoices != null && this.wordChoices.length > 0) {
                  this.inWordMode = true;
                  this.wordChoiceIndex = 0;
               } else {
                  this.wordChoices = null;
                  this.wordChoiceIndex = -1;
                  this.inWordMode = false;
               }

               this.applyAnchor();
            } else {
               if (this.displayLetters.size() > 0) {
                  char c = ((Character)this.displayLetters.get(this.scrollOffset)).charValue();
                  this.candidates.clear();
                  this.displayLetters.clear();
                  this.wordIndex = 0;
                  this.scrollOffset = 0;
                  this.sequenceLen = -1;
                  this.onStateChanged(true);
                  if (this.eventHandler != null) {
                     this.eventHandler.commandAction2(this, 259, (Object)null, c);
                  }
                  // Offer the words that may follow the committed character, as after a word
                  this.wordChoices = wordTable == null ? null : (String[])wordTable.get(new Character(c));
                  if (this.wordChoices != null && this.wordChoices.length > 0) {
                     this.inWordMode = true;
                     this.wordChoiceIndex = 0;
                     this.applyAnchor();
                     return true;
                  }
               }

               // Closes the input when there was no letter to commit or no follow-up words exist
               // for it.
               this.finishHiding();
            }

            handled = true;
         }
      } else {
         // Types 1 and 6 page through the letters, move word choices by rows, or, with type 6,
         // leave letter selection.
         if (this.selectingLetter) {
            if (type == 6) {
               this.selectingLetter = false;
            }
         } else if (this.inWordMode) {
            if (this.wordChoices != null && this.wordChoices.length > 0) {
               this.wordChoiceIndex = this.moveChoice(type == 6 ? 1 : -1, 0);
            }
         } else if (this.displayLetters.size() > 1) {
            int oldOffset = this.scrollOffset;
            // Type 1 on the first page enters letter selection instead of paging.
            if (this.scrollOffset < this.pageSize && type == 1) {
               this.selectingLetter = true;
               this.onLetterChanged(oldOffset);
               return true;
            }

            // When all letters fit on one page, the step jumps straight to the last or first
            // letter.
            if (this.displayLetters.size() <= this.pageSize) {
               this.scrollOffset = type == 6 ? this.displayLetters.size() - 1 : 0;
            } else {
               // Example with 10 letters and pageSize 4: pageCount is 3; type 6 from offset 5 goes
               // to 8, and from 8 the result 12 is past the end, so it wraps to 0.
               int pageCount = this.displayLetters.size() / this.pageSize + (this.displayLetters.size() % this.pageSize == 0 ? 0 : 1);
               this.scrollOffset = (this.scrollOffset / this.pageSize + (type == 6 ? 1 : -1)) * this.pageSize;
               if (this.scrollOffset < 0) {
                  this.scrollOffset = (pageCount - 1) * this.pageSize;
               } else if (this.scrollOffset >= this.displayLetters.size()) {
                  this.scrollOffset = 0;
               }
            }

            this.onLetterChanged(oldOffset);
         }

         handled = true;
      }

      return handled;
   }

   public final boolean isPending(int key) {
      return false;
   }

   /**
    * Only key types 1, 6, 2 and 5 are passed on to isLoaded; every other key returns false.
    */
   public final boolean isFailed(int key) {
      int type = Platform.mapKey(key);
      return type != 1 && type != 6 && type != 2 && type != 5 ? false : this.isLoaded(key);
   }

   /**
    * Clears the key sequence and word state on each show; candidates and displayed letters are
    * kept until the next update.
    */
   protected void onShow() {
      this.wordIndex = 0;
      this.scrollOffset = 0;
      this.sequenceLen = -1;
      this.inWordMode = false;
      this.wordChoices = null;
      this.wordChoiceIndex = -1;
   }

   protected void layoutContent() {
      this.setEventHandler((CommandListener2)null);
   }

   protected void onHide() {
   }

   protected boolean isInWordMode() {
      return this.inWordMode;
   }

   /**
    * fullMatch is true for digit keys, where every letter of each key is tried. Example for keys 2
    * then 3: the roots for a, b and c are looked up, then each is replaced by whichever of its d,
    * e and f children exist.
    */
   private synchronized void updateCandidates(boolean fullMatch) {
      if (this.sequenceLen <= -1) {
         this.candidates.clear();
         this.wordIndex = 0;
         this.refreshLetters();
         this.onStateChanged(true);
      } else {
         ObjectList matchedNodes = new ObjectList();
         if (fullMatch) {
            char[] firstLetters = keyLetters[this.keySequence[0]];

            for (int i = 0; i < firstLetters.length; ++i) {
               TrieNode node = (TrieNode)nodeTable.get(new Character(firstLetters[i]));
               if (node != null) {
                  matchedNodes.add(node);
               }
            }

            if (matchedNodes.size() > 0) {
               // Replace every matched node by its children for the letters of the next key
               for (int pos = 1; pos <= this.sequenceLen; ++pos) {
                  char[] letters = keyLetters[this.keySequence[pos]];
                  int count = matchedNodes.size();
                  boolean[] replaced = new boolean[count];

                  for (int n = 0; n < count; ++n) {
                     TrieNode node = (TrieNode)matchedNodes.get(n);
                     boolean found = false;

                     for (int k = 0; k < letters.length; ++k) {
                        TrieNode child = node.getChild(letters[k]);
                        if (child != null) {
                           found = true;
                           replaced[n] = true;
                           matchedNodes.add(child);
                        }
                     }

                     // Every node from the previous round is marked, found or not, so after
                     // removal only the newly added children remain.
                     if (!found) {
                        replaced[n] = true;
                     }
                  }

                  // Removing from the back keeps the lower indices valid and leaves the children
                  // appended after count untouched.
                  for (int n = count - 1; n >= 0; --n) {
                     if (replaced[n]) {
                        matchedNodes.removeAt(n);
                     }
                  }

                  if (matchedNodes.size() == 0) {
                     break;
                  }
               }
            }
         } else {
            // Text mode walks the exact typed characters; a missing step leaves node null and
            // nothing matches.
            TrieNode first = (TrieNode)nodeTable.get(new Character((char)this.keySequence[0]));
            TrieNode node = first;
            if (first != null) {
               for (int pos = 1; pos <= this.sequenceLen; ++pos) {
                  node = node.getChild((char)this.keySequence[pos]);
                  if (node == null) {
                     break;
                  }
               }
            }

            if (node != null) {
               matchedNodes.add(node);
            }
         }

         if (matchedNodes.size() > 0) {
            this.candidates.clear();

            for (int i = 0; i < matchedNodes.size(); ++i) {
               TrieNode node = (TrieNode)matchedNodes.get(i);
               // A node with a suffix gives its own word; otherwise the word of its first leaf is
               // used.
               if (node.getSuffix() != null) {
                  this.candidates.add(node.getWord());
               } else {
                  TrieNode terminal = node.findFirstLeaf();
                  if (terminal != null) {
                     this.candidates.add(terminal.getWord());
                  }
               }
            }

            this.wordIndex = 0;
            this.refreshLetters();
            this.onStateChanged(true);
         } else {
            // No match refuses the last key: the handler is told and sequenceLen goes back by one,
            // so the previous candidates stay.
            this.onStateChanged(false);
            --this.sequenceLen;
         }

      }
   }

   /**
    * Walks nodeTable from the first character of the current candidate down its remaining
    * characters, lists that node's suffix characters as the selectable letters, and highlights the
    * first.
    */
   private synchronized void refreshLetters() {
      this.displayLetters.clear();
      if (this.candidates.size() > 0) {
         String endNode = (String)this.candidates.get(this.wordIndex);
         TrieNode len = (TrieNode)nodeTable.get(new Character(endNode.charAt(0)));

         for (int sufx = 1; sufx < endNode.length(); ++sufx) {
            len = len.getChild(endNode.charAt(sufx));
         }

         char[] ltrs = len.getSuffix();

         for (int i = 0; i < ltrs.length; ++i) {
            char c = ltrs[i];
            this.displayLetters.add(new Character(c));
         }
      }

      this.scrollOffset = 0;
   }

   /**
    * Called with true after candidates change or are cleared, and with false when a key is
    * refused.
    */
   protected abstract void onStateChanged(boolean found);

   /**
    * Receives the previous wordIndex, or -1 when backspace enters letter selection.
    */
   protected abstract void setAlphaValue(int previousIndex);

   /**
    * Receives the previous scrollOffset, or -1 when the letters were rebuilt or selection mode
    * changed.
    */
   protected abstract void onLetterChanged(int previousOffset);

   /**
    * Called whenever word mode is entered, left or given new choices.
    */
   protected abstract void applyAnchor();

   /**
    * Returns the new wordChoiceIndex for the two steps given, one of which is always 0 in
    * isLoaded.
    */
   protected abstract int moveChoice(int verticalStep, int horizontalStep);
}
