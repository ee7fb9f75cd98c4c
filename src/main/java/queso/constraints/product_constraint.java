package queso.constraints;

import gnu.math.IntNum;
import gnu.math.Numeric;

import java.util.ArrayList;
import java.util.HashMap;

import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * c1 * (product of vars except vars[xi]) == c2 * vars[xi], on big-integer bounds. Each variable
 * keeps the hull of the values that a winning strategy of this constraint can use: the values of
 * the variables up to the last unfixed universal (in quantifier order) are tried one by one, and
 * the existentials after it are narrowed on bounds once per case of signs (both sides 0, or each
 * factor negative or positive), each variable taking the hull over the cases left. The signs of
 * the bounds so follow the quantifiers and the zeros as a value-by-value reasoning does.
 */
public class product_constraint extends constraint {
    final intnum_bounds[] variables;
    final int xi;
    final IntNum c1, c2;

    /**
       The scope positions in quantifier order: the mid_domains by id(), then the others (never
       branched on, so innermost).
    */
    final int[] order;

    /**
       Bounds at the start of the current propagate(), the quantifier position of the last
       unfixed universal (-1 when none), and the strategies already worked out in this call.
    */
    IntNum[] lo, hi;
    int lastu;
    HashMap<String, hull> memo;

    /**
       Whether a position of the game is won, and the hull of the values each variable (of those
       decided from that position on) takes in its winning strategies.
    */
    static final class hull {
        boolean win = false;
        final IntNum[] lo, hi;

        hull(final int n) {
            lo = new IntNum[n];
            hi = new IntNum[n];
        }

        void add(final int i, final IntNum l, final IntNum h) {
            if(lo[i] == null || IntNum.compare(l, lo[i]) < 0)
                lo[i] = l;
            if(hi[i] == null || IntNum.compare(h, hi[i]) > 0)
                hi[i] = h;
        }

        void add(final hull h) {
            for(int i = 0; i < lo.length; ++i)
                if(h.lo[i] != null)
                    add(i, h.lo[i], h.hi[i]);
        }
    }

    public product_constraint(final intnum_bounds[] vars, final int xi, final IntNum c1,
                              final IntNum c2, final qcsp q) {
        super(vars, q);
        variables = vars;
        this.xi = xi;
        this.c1 = c1;
        this.c2 = c2;
        final ArrayList<Integer> sorted = new ArrayList<Integer>();
        for(int i = 0; i < vars.length; ++i)
            sorted.add(i);
        sorted.sort((a, b) -> Integer.compare(rank(vars[a]), rank(vars[b])));
        order = new int[vars.length];
        for(int k = 0; k < vars.length; ++k)
            order[k] = sorted.get(k);
    }

    static int rank(final intnum_bounds v) {
        return v instanceof mid_domain ? ((mid_domain) v).id() : Integer.MAX_VALUE;
    }

    @Override
    public boolean propagate() {
        final int n = variables.length;
        lo = new IntNum[n];
        hi = new IntNum[n];
        lastu = -1;
        for(int k = 0; k < n; ++k) {
            final intnum_bounds v = variables[order[k]];
            if(v.empty())
                return false;
            lo[order[k]] = v.lowerbound_intnum();
            hi[order[k]] = v.upperbound_intnum();
            if(v.quant() && !v.unit())
                lastu = k;
        }
        memo = lastu < 0 ? null : new HashMap<String, hull>();
        final hull h = solve(0, c1, null);
        memo = null;
        if(!h.win)
            return false;
        for(int i = 0; i < n; ++i)
            if(!variables[i].set_lowerbound(h.lo[i]) || !variables[i].set_upperbound(h.hi[i]))
                return false;
        return true;
    }

    /**
       The game from quantifier position k on, the variables before k being decided.
       @param p c1 times the decided factors.
       @param t The value of vars[xi] when decided, else null.
    */
    hull solve(final int k, final IntNum p, final IntNum t) {
        if(k > lastu)
            return bounds(k, p, t);
        final String key = k + " " + p + " " + t;
        hull h = memo.get(key);
        if(h != null)
            return h;
        final int i = order[k];
        final mid_domain v = (mid_domain) variables[i];
        h = new hull(variables.length);
        // A universal needs every value won, an existential one.
        for(int a = v.lowerbound(); a <= v.upperbound(); ++a)
            if(v.is_present(a)) {
                final IntNum val = IntNum.make(a);
                final hull c = i == xi ? solve(k + 1, p, val) : solve(k + 1, IntNum.times(p, val), t);
                if(c.win) {
                    h.win = true;
                    h.add(c);
                    h.add(i, val, val);
                } else if(v.quant()) {
                    h = new hull(variables.length);
                    break;
                }
            }
        memo.put(key, h);
        return h;
    }

    /**
       The existentials from position k on, with p * (their factors) == c2 * vars[xi] on bounds:
       both sides 0, or every factor of a chosen sign and the magnitudes narrowed to a fixpoint.
    */
    hull bounds(final int k, final IntNum p, final IntNum t) {
        final int n = variables.length;
        final hull h = new hull(n);
        final IntNum tlo = t != null ? t : lo[xi], thi = t != null ? t : hi[xi];
        final int[] f = new int[n - k];
        int nf = 0, zeros = 0;
        for(int j = k; j < n; ++j)
            if(order[j] != xi) {
                f[nf++] = order[j];
                if(lo[order[j]].sign() <= 0 && hi[order[j]].sign() >= 0)
                    ++zeros;
            }
        // Both sides 0: a factor that is not the only one able to be 0 stays free.
        if((p.isZero() || zeros > 0) && (c2.isZero() || tlo.sign() <= 0 && thi.sign() >= 0)) {
            h.win = true;
            if(c2.isZero())
                h.add(xi, tlo, thi);
            else
                h.add(xi, IntNum.zero(), IntNum.zero());
            for(int a = 0; a < nf; ++a) {
                final int i = f[a];
                final boolean zero = lo[i].sign() <= 0 && hi[i].sign() >= 0;
                if(p.isZero() || zeros > (zero ? 1 : 0))
                    h.add(i, lo[i], hi[i]);
                else
                    h.add(i, IntNum.zero(), IntNum.zero());
            }
        }
        if(p.isZero() || c2.isZero())
            return h;
        // Both sides nonzero: every factor negative or positive.
        int straddle = 0;
        for(int a = 0; a < nf; ++a) {
            if(lo[f[a]].sign() == 0 && hi[f[a]].sign() == 0)
                return h;
            if(lo[f[a]].sign() < 0 && hi[f[a]].sign() > 0)
                ++straddle;
        }
        final IntNum[] ma = new IntNum[nf + 1], mb = new IntNum[nf + 1];
        final int[] sign = new int[nf + 1];
        for(int mask = 0; mask < 1 << straddle; ++mask) {
            int s = p.sign() * c2.sign(), bit = 0;
            for(int a = 0; a < nf; ++a) {
                final int i = f[a];
                sign[a] = hi[i].sign() <= 0 ? -1 : lo[i].sign() >= 0 ? 1
                    : (mask >> bit++ & 1) == 0 ? -1 : 1;
                s *= sign[a];
            }
            sign[nf] = s;
            boolean ok = part(tlo, thi, s, ma, mb, nf);
            for(int a = 0; a < nf && ok; ++a)
                ok = part(lo[f[a]], hi[f[a]], sign[a], ma, mb, a);
            if(!ok || !narrow(ma, mb, nf, IntNum.abs(p), IntNum.abs(c2)))
                continue;
            h.win = true;
            for(int a = 0; a <= nf; ++a) {
                final int i = a < nf ? f[a] : xi;
                if(sign[a] > 0)
                    h.add(i, ma[a], mb[a]);
                else
                    h.add(i, IntNum.neg(mb[a]), IntNum.neg(ma[a]));
            }
        }
        return h;
    }

    /**
       Puts into ma[a]..mb[a] the magnitudes of the values of sign s between l and u.
       @return false when there are none.
    */
    static boolean part(final IntNum l, final IntNum u, final int s, final IntNum[] ma,
                        final IntNum[] mb, final int a) {
        if(s > 0) {
            ma[a] = l.sign() > 0 ? l : IntNum.one();
            mb[a] = u;
        } else {
            ma[a] = u.sign() < 0 ? IntNum.neg(u) : IntNum.one();
            mb[a] = IntNum.neg(l);
        }
        return IntNum.compare(ma[a], mb[a]) <= 0;
    }

    /**
       Narrows positive magnitudes with m1 * (product of the first nf) == m2 * (the last) to a
       fixpoint.
       @return false when one of them has none left.
    */
    static boolean narrow(final IntNum[] ma, final IntNum[] mb, final int nf, final IntNum m1,
                          final IntNum m2) {
        for(boolean changed = true; changed; ) {
            changed = false;
            for(int a = 0; a <= nf; ++a) {
                // Each magnitude against the others: the target is m1 * product / m2, a factor
                // m2 * target / (m1 * the other factors).
                IntNum low, high;
                if(a == nf) {
                    low = m1;
                    high = m1;
                    for(int b = 0; b < nf; ++b) {
                        low = IntNum.times(low, ma[b]);
                        high = IntNum.times(high, mb[b]);
                    }
                    low = IntNum.quotient(low, m2, Numeric.CEILING);
                    high = IntNum.quotient(high, m2, Numeric.FLOOR);
                } else {
                    IntNum dlow = m1, dhigh = m1;
                    for(int b = 0; b < nf; ++b)
                        if(b != a) {
                            dlow = IntNum.times(dlow, ma[b]);
                            dhigh = IntNum.times(dhigh, mb[b]);
                        }
                    low = IntNum.quotient(IntNum.times(m2, ma[nf]), dhigh, Numeric.CEILING);
                    high = IntNum.quotient(IntNum.times(m2, mb[nf]), dlow, Numeric.FLOOR);
                }
                if(IntNum.compare(low, ma[a]) > 0) {
                    ma[a] = low;
                    changed = true;
                }
                if(IntNum.compare(high, mb[a]) < 0) {
                    mb[a] = high;
                    changed = true;
                }
                if(IntNum.compare(ma[a], mb[a]) > 0)
                    return false;
            }
        }
        return true;
    }

    /**
       @return true when both sides are fixed at 0, or every variable is fixed and they agree.
    */
    @Override
    public boolean entailed() {
        boolean left0 = c1.isZero(), fixed = true;
        IntNum product = c1;
        for(int i = 0; i < variables.length; ++i) {
            final intnum_bounds v = variables[i];
            fixed &= v.unit();
            if(i != xi && v.unit()) {
                left0 |= v.lowerbound_intnum().isZero();
                product = IntNum.times(product, v.lowerbound_intnum());
            }
        }
        final intnum_bounds t = variables[xi];
        if(left0 && (c2.isZero() || t.unit() && t.lowerbound_intnum().isZero()))
            return true;
        return fixed && IntNum.equals(product, IntNum.times(c2, t.lowerbound_intnum()));
    }

    /**
       @return The equation with each variable's bounds.
    */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("product_constraint: " + c1);
        for(int i = 0; i < variables.length; ++i)
            if(i != xi)
                sb.append(" * ").append(show(variables[i]));
        return sb.append(" == ").append(c2).append(" * ").append(show(variables[xi])).toString();
    }

    static String show(final intnum_bounds v) {
        return v + "[" + v.lowerbound_intnum() + ".." + v.upperbound_intnum() + "]";
    }
}
