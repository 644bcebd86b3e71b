/*
 * Represents a polynomial in x, y and z as a list of terms, each with a coefficient and three
 * powers. The arithmetic and derivative methods build a fresh term list and pass it to the private
 * constructor, which calls prune. prune folds like-powered terms together and sets order, so every
 * result is already combined. No public method changes an existing instance after it is built,
 * which lets power return this and lets terms be shared between instances.
 */
package org.bouncycastle.math.eqn;

import java.util.ArrayList;

public class Equation
{
    /**
     * Holds the Term objects of this equation. After prune, no two of them have the same x, y and
     * z powers.
     */
    ArrayList terms;
    /**
     * Highest Term.order() among the terms. The public constructors set it directly; prune sets it
     * for all derived equations.
     */
    int       order;
    
    /**
     * Builds a one-term constant equation with order 0.
     */
    public Equation(double b)
    {
        terms = new ArrayList();
        terms.add(new Term(b));
        order = 0;
    }
    
    /**
     * Builds a one-term equation from a variable letter with order 1, without going through prune.
     */
    public Equation(char s)
    {
        terms = new ArrayList();
        terms.add(new Term(s));
        order = 1;
    }
    
    // merges terms with equal powers and records the highest term order
    private void prune()
    {
        int maxOrder = 0;
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            
            // Only later entries are scanned, because earlier ones were already merged on their
            // own pass.
            int j = i + 1;
            
            if (term.order() > maxOrder)
            {
                maxOrder = term.order();
            }
            
            while (j < terms.size())
            {
                Term otherTerm = (Term)terms.get(j);
             
                if (term.xPow() == otherTerm.xPow() && term.yPow() == otherTerm.yPow() && term.zPow() == otherTerm.zPow())
                {
                    term = new Term(term.coefficient() + otherTerm.coefficient(), term.xPow(), term.yPow(), term.zPow());
                    terms.set(i, term);
                    // j is not advanced, because the removal shifts the next entry into slot j.
                    // For example [2x, 3y, 5x] becomes [7x, 3y]. A merged coefficient of zero is
                    // kept as a term.
                    terms.remove(j);
                }
                else
                {
                    j++;
                }
            }
            
            // Holds the maximum seen so far. It ends as the maximum over all terms, and it is left
            // unchanged if the list is empty.
            order = maxOrder;
        }
    }
    
    /**
     * Takes the given list as its own without copying it, and prune edits that list in place.
     */
    private Equation(ArrayList terms)
    {
        this.terms = terms;
        
        prune();
    }
    
    public int order()
    {
        return order;
    }

    /**
     * Concatenates both term lists, reusing the same Term objects. prune then merges like powers,
     * so 2x plus 3x gives 5x.
     */
    public Equation add(Equation other)
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            newTerms.add(term);
        }

        for (int i = 0; i != other.terms.size(); i++)
        {
            newTerms.add(other.terms.get(i));
        }

        return new Equation(newTerms);
    }
    
    public Equation subtract(Equation other)
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            newTerms.add(term);
        }

        for (int i = 0; i != other.terms.size(); i++)
        {
            Term term = (Term)other.terms.get(i);

            // Negates each term of other before merging, so 5x minus 2x prunes to 3x, and x minus
            // x leaves 0.0x.
            newTerms.add(new Term(term.coefficient() * -1d, term.xPow(), term.yPow(), term.zPow()));
        }

        return new Equation(newTerms);        
    }
    
    public Equation multiply(double b)
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            newTerms.add(new Term(term.coefficient() * b, term.xPow(), term.yPow(), term.zPow()));
        }

        return new Equation(newTerms);        
    }
    
    public Equation multiply(Equation other)
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            for (int j = 0; j != other.terms.size(); j++)
            {
                Term x = (Term)terms.get(i);
                Term y = (Term)other.terms.get(j);
                
                // Multiplies coefficients and adds powers for every pair of terms, so 2x times 3y
                // gives 6xy. An m-term by n-term product builds m·n terms before pruning.
                newTerms.add(new Term(x.coefficient() * y.coefficient(), x.xPow() + y.xPow(), x.yPow() + y.yPow(), x.zPow() + y.zPow()));
            }
        }

        return new Equation(newTerms);        
    }
    
    public Equation divide(double b)
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            // Uses double division, so b of zero gives infinite or NaN coefficients rather than an
            // exception.
            newTerms.add(new Term(term.coefficient() / b, term.xPow(), term.yPow(), term.zPow()));
        }

        return new Equation(newTerms);        
    }
    
    /**
     * Degree 0 gives the constant 1 and degree 1 gives this same instance. Higher degrees multiply
     * by this degree−1 times.
     */
    public Equation power(int degree)
    {
        if (degree == 0)
        {
            return new Equation(1d);
        }
        
        if (degree == 1)
        {
            return this;
        }
        
        Equation r = this;
        
        for (int i = 1; i != degree; i++)
        {
            r = r.multiply(this);
        }

        return r;
    }
    
    public Equation dX()
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            
            if (term.xPow() >= 1)
            {
                // Uses the power rule, so 3x^{2}y becomes 6xy. Terms without x are dropped.
                newTerms.add(new Term(term.coefficient() * term.xPow(), term.xPow() - 1, term.yPow(), term.zPow()));
            }
        }

        // Returns the constant 0 when every term was dropped, rather than an empty equation, which
        // toString would print as an empty string.
        if (newTerms.size() == 0)
        {
            return new Equation(0d);
        }
        else
        {

            return new Equation(newTerms);
        }
    }

    /**
     * Same power rule as dX, applied to y.
     */
    public Equation dY()
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            
            if (term.yPow() >= 1)
            {
                newTerms.add(new Term(term.coefficient() * term.yPow(), term.xPow(), term.yPow() - 1, term.zPow()));
            }
        }

        if (newTerms.size() == 0)
        {
            return new Equation(0d);
        }
        else
        {
            return new Equation(newTerms);
        }
    }

    /**
     * Same power rule as dX, applied to z.
     */
    public Equation dZ()
    {
        ArrayList newTerms = new ArrayList();
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            
            if (term.zPow() >= 1)
            {
                newTerms.add(new Term(term.coefficient() * term.zPow(), term.xPow(), term.yPow(), term.zPow() - 1));
            }
        }

        if (newTerms.size() == 0)
        {
            return new Equation(0d);
        }
        else
        {
            return new Equation(newTerms);
        }
    }
    
    /**
     * Returns a new array, but its elements are the same Term objects that this equation holds.
     */
    public Term[] getTerms()
    {
        return (Term[])terms.toArray(new Term[terms.size()]);
    }

    public double eval(double x, double y, double z)
    {
        double val = 0;
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);

            // Math.pow(v, 0) is 1 even when v is 0, so a power of zero never zeroes the term. For
            // example, 2x at (3, 0, 0) adds 2·3·1·1 = 6.
            val += term.coefficient() * Math.pow(x, term.xPow()) * Math.pow(y, term.yPow()) * Math.pow(z, term.zPow());
        }
        
        return val;
    }

    /**
     * Prints terms in list order. A power of 1 shows only the letter, a higher power is shown in
     * braces, and a zero power is omitted.
     */
    public String toString()
    {
        StringBuffer out = new StringBuffer();
        boolean first = true;
        
        for (int i = 0; i != terms.size(); i++)
        {
            Term term = (Term)terms.get(i);
            
            if (first)
            {
                first = false;
            }
            else
            {
                // A negative coefficient prints its own minus sign, so only "+" is added, e.g.
                // "2.0x^{2}-3.0y"; a zero one gets "+" too unless it prints as "-0.0".
                if (Double.compare(term.coefficient(), 0.0) >= 0)
                {
                    out.append("+");
                }
            }
            
            // The coefficient is always printed, even 1.0, so a term whose powers are all zero
            // prints as its number alone.
            out.append(term.coefficient());
            
            if (term.xPow() >= 1)
            {
                out.append("x");
                if (term.xPow() > 1)
                {
                    out.append("^{");
                    out.append(term.xPow());
                    out.append("}");
                }
            }
            
            if (term.yPow() >= 1)
            {
                out.append("y");
                if (term.yPow() > 1)
                {
                    out.append("^{");
                    out.append(term.yPow());
                    out.append("}");
                }
            }
            
            if (term.zPow() >= 1)
            {
                out.append("z");
                if (term.zPow() > 1)
                {
                    out.append("^{");
                    out.append(term.zPow());
                    out.append("}");
                }
            }
        }
        
        return out.toString();
    }
}
