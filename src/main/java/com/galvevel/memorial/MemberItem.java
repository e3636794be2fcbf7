/*
 * Pairs a Member with a TODAY, WEEK or MONTH tag, both set once in the constructor and only read
 * back through getters.
 */
package com.galvevel.memorial;

public class MemberItem {
    public enum ItemType {
        TODAY, WEEK, MONTH
    }

    private Member member;
    private ItemType type;

    public MemberItem(Member member, ItemType type) {
        this.member = member;
        this.type = type;
    }

    public Member getMember() {
        return member;
    }

    public ItemType getType() {
        return type;
    }
}
