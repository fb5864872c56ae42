/*
 * A mutable bean carrying the fields of one query in its JSON form, with one getter and setter per
 * field and no validation. Until a setter runs, the numeric fields hold zero, the flags hold
 * false, and the text and term list hold null.
 */
package org.allenex.json;

import java.util.List;

/**
 * JSON form of a LemonQuery: version, query text, count-only, sampling, caching, mnsm, mssm and
 * interest terms.
 */
public class Query {
  private int v;
  private String q;
  private boolean co;
  private boolean samp;
  private int cach;
  private int mnsm;
  private float mssm;
  /**
   * The list is stored as passed, so later changes by the caller show through the getter.
   */
  private List<String> terms;

  public int getV() {
    return v;
  }

  public void setV(int v) {
    this.v = v;
  }

  public String getQ() {
    return q;
  }

  public void setQ(String q) {
    this.q = q;
  }

  public boolean isCo() {
    return co;
  }

  public void setCo(boolean co) {
    this.co = co;
  }

  public boolean isSamp() {
    return samp;
  }

  public void setSamp(boolean samp) {
    this.samp = samp;
  }

  public int getCach() {
    return cach;
  }

  public void setCach(int cach) {
    this.cach = cach;
  }

  public int getMnsm() {
    return mnsm;
  }

  public void setMnsm(int mnsm) {
    this.mnsm = mnsm;
  }

  public float getMssm() {
    return mssm;
  }

  public void setMssm(float mssm) {
    this.mssm = mssm;
  }

  public List<String> getTerms() {
    return terms;
  }

  public void setTerms(List<String> terms) {
    this.terms = terms;
  }
}
