/*
 * Holds one to seven values of any types in public mutable fields, with no behavior of its own.
 * Each nested class extends the one before it and adds a single field. The overloaded create
 * methods choose the class from the number of arguments. For example, create("a", 1) returns a
 * Two<String,Integer> whose one is "a" and two is 1.
 */
package com.talsavex.adapter;

public class Holder {
	public static class One<ONE>{
		public ONE one;
	}
	/**
	 * Because Two extends One, a Two can be passed wherever a One of the same first type is
	 * expected. The same holds up the chain to Seven.
	 */
	public static class Two<ONE,TWO> extends One<ONE>{
		public TWO two;
	}
	public static class Three<ONE,TWO,THREE> extends Two<ONE, TWO>{
		public THREE three;
	}
	public static class Four<ONE,TWO,THREE,FOUR> extends Three<ONE, TWO, THREE>{
		public FOUR four;
	}
	public static class Five<ONE,TWO,THREE,FOUR,FIVE> extends Four<ONE, TWO, THREE, FOUR>{
		public FIVE five;
	}
	public static class Six<ONE,TWO,THREE,FOUR,FIVE,SIX> extends Five<ONE, TWO, THREE, FOUR,FIVE>{
		public SIX six;
	}
	public static class Seven<ONE,TWO,THREE,FOUR,FIVE,SIX,SEVEN> extends Six<ONE, TWO, THREE, FOUR,FIVE,SIX>{
		public SEVEN seven;
	}
	/**
	 * Null arguments are stored as they are; none of the factories checks its inputs.
	 */
	public static <A> One<A> create(A one){
		One<A> o = new One<A>();
		o.one = one;
		return o;
	}
	public static <A,B> Two<A,B> create( A one, B two){
		Two<A,B> t = new Two<A,B>();
		t.one = one;
		t.two = two;
		return t;
	}
	public static <A,B,C> Three<A,B,C> create(A one, B two, C three){
		Three<A,B,C> tr = new Three<A, B, C>();
		tr.one = one;
		tr.two = two;
		tr.three = three;
		return tr;
	}
	public static <A,B,C,D> Four<A,B,C,D> create(A one, B two, C three, D four){
		Four<A,B,C,D> f = new Four<A,B,C,D>();
		f.one = one;
		f.two = two;
		f.three = three;
		f.four = four;
		return f;
	}
	public static <A,B,C,D,E> Five<A,B,C,D,E> create(A one, B two, C three, D four, E five){
		Five<A,B,C,D,E> f = new Five<A,B,C,D,E>();
		f.one = one;
		f.two = two;
		f.three = three;
		f.four = four;
		f.five = five;
		return f;
	}
	/**
	 * The type variable names skip F, but the fields still run in order from one to six.
	 */
	public static <A,B,C,D,E,G> Six<A,B,C,D,E,G> create(A one, B two, C three, D four, E five, G six){
		Six<A,B,C,D,E,G> f = new Six<A,B,C,D,E,G>();
		f.one = one;
		f.two = two;
		f.three = three;
		f.four = four;
		f.five = five;
		f.six = six;
		return f;
	}
	public static <A,B,C,D,E,G,S> Seven<A,B,C,D,E,G,S> create(A one, B two, C three, D four, E five, G six, S seven){
		Seven<A,B,C,D,E,G,S> f = new Seven<A,B,C,D,E,G,S>();
		f.one = one;
		f.two = two;
		f.three = three;
		f.four = four;
		f.five = five;
		f.six = six;
		f.seven = seven;
		return f;
	}
}
