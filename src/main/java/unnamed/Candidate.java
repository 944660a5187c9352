/*
 * Holds one entry's priority, label, count, selection flag and owning PopupMenu2, all fixed at
 * construction because no setters exist. The package constructor ignores its AccessTag argument
 * and delegates to the private one. The static accessors let other package classes read the
 * fields.
 */
package unnamed;

public class Candidate {
   private int priority;
   private String label;
   private int count;
   private boolean selected;
   private PopupMenu2 owner;
   private final PopupMenu2 parent;

   private Candidate(PopupMenu2 parent, int priority, String label, int count, PopupMenu2 owner, boolean selected) {
      this.parent = parent;
      this.priority = priority;
      this.label = label;
      this.count = count;
      this.selected = selected;
      this.owner = owner;
   }

   public boolean isSelected() {
      return this.selected;
   }

   public int getPriority() {
      return this.priority;
   }

   Candidate(PopupMenu2 parent, int priority, String label, int count, PopupMenu2 owner, boolean selected, AccessTag tag) {
      this(parent, priority, label, count, owner, selected);
   }

   static int priorityOf(Candidate candidate) {
      return candidate.priority;
   }

   static String labelOf(Candidate candidate) {
      return candidate.label;
   }

   static int countOf(Candidate candidate) {
      return candidate.count;
   }

   static PopupMenu2 ownerOf(Candidate candidate) {
      return candidate.owner;
   }

   static boolean isSelectedOf(Candidate candidate) {
      return candidate.selected;
   }
}
