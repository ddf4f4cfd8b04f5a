/*
 * Extends ReturnModel with a Member and its MemberAttributes. Each is null until set, and the two
 * are independent, so either can be present without the other.
 */
package com.melnebex.hseq.models;

public class MemberBase extends ReturnModel {

    private Member member;
    private MemberAttributes memberAttributes;

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public MemberAttributes getMemberAttributes() {
        return memberAttributes;
    }

    public void setMemberAttributes(MemberAttributes memberAttributes) {
        this.memberAttributes = memberAttributes;
    }
}
