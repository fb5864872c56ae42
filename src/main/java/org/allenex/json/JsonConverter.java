/*
 * Converts query requests, result sets and bitmap index definitions to and from JSON, using one
 * lazily built Gson instance. Queries and indexes pass through intermediate bean objects. A
 * query's terms travel as their flat strings. An index descriptor's column name becomes a
 * one-letter name type plus family and column strings, and its extractors become class names.
 * Reading reverses these steps, rebuilding column names from the letter and turning class names
 * back into extractor instances.
 */
package org.allenex.json;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.allenex.client.LemonQuery;
import org.allenex.common.Bytes;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.index.ColumnName;
import org.allenex.index.ExplicitColumnName;
import org.allenex.index.FamilyOnlyName;
import org.allenex.index.KeyOnlyName;
import org.allenex.index.PrefixColumnName;
import org.allenex.index.TermExtractor;
import org.allenex.schema.Term;

public class JsonConverter {

  /**
   * One letter per column name kind. setColumnName writes these letters and readIndexesFromJSON
   * maps them back, so both must keep the same letters.
   */
  public static final String NAME_TYPE_E = "E";
  public static final String NAME_TYPE_F = "F";
  public static final String NAME_TYPE_K = "K";
  public static final String NAME_TYPE_P = "P";

  public static final String VALUE_TYPE_E = "E";
  public static final String VALUE_TYPE_D = "D";
  public static final String VALUE_TYPE_B = "B";

  public static final String FETCHER_NAME_ONLY = "N";
  public static final String FETCHER_NAME_VALUE = "NV";

  /**
   * Version number stamped into every query written by convertQuery2JSON.
   */
  public static final int JSON_QUERY_V1 = 1;

  /**
   * Shared converter, created on first use by gson(); read it only through that method.
   */
  private static Gson gson;

  public static String convertResultsToJSON(final Results results) {
    return gson().toJson(results);
  }

  public static Results readResultsFromJSON(final String json) {
    return gson().fromJson(json, Results.class);
  }

  /**
   * Copies each request setting onto a Query bean. Interest terms are stored through toString,
   * which gives the flat form: with default field $B, field $B and value x is written as x, while
   * field color and value red is written as color:red.
   */
  public static String convertQuery2JSON(final LemonQuery request) {
    final Query q = new Query();
    q.setV(JSON_QUERY_V1);
    q.setQ(request.getQuery());
    q.setCo(request.isCountOnly());
    q.setSamp(request.isSampling());
    q.setCach(request.getCaching());
    q.setMnsm(request.getMinimumNumberShouldMatch());
    q.setMssm(request.getMinimumScoreShouldMatch());

    final List<Term> terms = request.getInterestTerms();
    // A null term list leaves the bean's terms unset, so readQueryFromJSON rebuilds null rather
    // than an empty list.
    if (terms != null) {
      final List<String> ts = new ArrayList<>(terms.size());
      for (Term t : terms) {
        ts.add(t.toString());
      }
      q.setTerms(ts);
    }

    return gson().toJson(q);
  }

  /**
   * Rebuilds a request from JSON written by convertQuery2JSON. Bare values are placed in whatever
   * default field is current at read time.
   */
  public static LemonQuery readQueryFromJSON(final String json) {
    final Query q = gson().fromJson(json, Query.class);
    List<Term> terms = null;
    if (q.getTerms() != null) {
      terms = new ArrayList<>(q.getTerms().size());
      for (String t : q.getTerms()) {
        // Reads the flat form back, so "x" returns to the default field.
        terms.add(Term.readFrom(Bytes.toBytes(t)));
      }
    }
    return LemonQuery.builder()
        .setQuery(q.getQ())
        .setCaching(q.getCach())
        .setCountOnly(q.isCo())
        .setSampling(q.isSamp())
        .setMinimumNumberShouldMatch(q.getMnsm())
        .setMinimumScoreShouldMatch(q.getMssm())
        .setInterestTerms(terms)
        .build();
  }

  /**
   * Produces one bean per descriptor, in list order. An unknown column name kind aborts the whole
   * call with IllegalStateException.
   */
  public static String convertIndexesToJSON(final List<BitmapIndexDescriptor> bitmaps) {
    final List<BitmapIndex> indexList = new ArrayList<>(bitmaps.size());
    for (BitmapIndexDescriptor bid : bitmaps) {
      final BitmapIndex bi = new BitmapIndex();
      setColumnName(bid, bi);
      setTermFetcher(bid, bi);
      indexList.add(bi);
    }
    final BitmapIndexes indexes = new BitmapIndexes();
    indexes.setIndexes(indexList);
    return gson().toJson(indexes);
  }

  /**
   * The name type letter selects which column name kind to build from the family and column
   * strings. Any unknown letter or unloadable extractor throws IOException, so no partial list is
   * returned.
   */
  public static List<BitmapIndexDescriptor> readIndexesFromJSON(final String json)
      throws IOException {
    final BitmapIndexes indexes = gson().fromJson(json, BitmapIndexes.class);
    final List<BitmapIndex> bis = indexes.getIndexes();
    final List<BitmapIndexDescriptor> bids = new ArrayList<>(bis.size());
    for (BitmapIndex bi : bis) {
      final BitmapIndexDescriptor.Builder bb = BitmapIndexDescriptor.builder();
      final String nameType = bi.getNameType();
      if (NAME_TYPE_E.equals(nameType)) {
        bb.setColumnName(ExplicitColumnName.valueOf(Bytes.toBytes(bi.getFamily()),
          Bytes.toBytes(bi.getColumn())));
      } else if (NAME_TYPE_F.equals(nameType)) {
        bb.setColumnName(FamilyOnlyName.valueOf(Bytes.toBytes(bi.getFamily())));
      } else if (NAME_TYPE_K.equals(nameType)) {
        // Key-only names carry no family or column, so the shared constant is used and those
        // strings are ignored.
        bb.setColumnName(KeyOnlyName.KEY_ONLY_NAME);
      } else if (NAME_TYPE_P.equals(nameType)) {
        bb.setColumnName(PrefixColumnName
          .valueOf(Bytes.toBytes(bi.getFamily()), Bytes.toBytes(bi.getColumn())));
      } else {
        throw new IOException("Unknown name type: " + nameType);
      }
      final String extractor = bi.getTermExtractor();
      bb.setTermExtractor(loadTermExtractor(extractor));
      // Special extractors are optional. When present, each class-name key becomes an extractor
      // instance mapped to the same column list.
      if (bi.getSpecialExtractors() != null) {
        final Map<TermExtractor, List<String>> special = new HashMap<>();
        for (Map.Entry<String, List<String>> e : bi.getSpecialExtractors().entrySet()) {
          special.put(loadTermExtractor(e.getKey()), e.getValue());
        }
        bb.setSpecialExtractorColumnsMap(special);
      }
      bids.add(bb.build());
    }
    return bids;
  }

  /**
   * The two built-in extractor class names map to their shared constants. Any other name is loaded
   * reflectively and must name a TermExtractor with an accessible no-argument constructor; every
   * failure surfaces as IOException.
   */
  private static TermExtractor loadTermExtractor(final String extractorClass)
      throws IOException {
    if (TermExtractor.QualifierExtractor.class.getName()
        .equals(extractorClass)) {
      return TermExtractor.NAME_ONLY_EXTRACTOR;
    } else if (TermExtractor.QualifierValueExtractor.class.getName()
        .equals(extractorClass)) {
      return TermExtractor.NAME_VALUE_EXTRACTOR;
    }

    try {
      // Loading without initialising means the assignability check runs before any static code of
      // the named class; newInstance initialises it afterwards.
      Class<?> c = Class.forName(extractorClass, false, JsonConverter.class.getClassLoader());
      if (!TermExtractor.class.isAssignableFrom(c)) {
        throw new IOException("Class " + extractorClass + " is not a term extractor");
      }
      try {
        return (TermExtractor) c.newInstance();
      } catch (InstantiationException e) {
        throw new IOException("Instantiation Exception for loading " + extractorClass);
      } catch (IllegalAccessException e) {
        throw new IOException("Illegal Access Exception for loading " + extractorClass);
      }
    } catch (ClassNotFoundException e) {
      throw new IOException("Extractor class " + extractorClass + " was not found");
    }
  }

  /**
   * The second null check inside the class lock stops a thread that saw null before locking from
   * replacing an instance another thread has just built.
   */
  private static Gson gson() {
    if (gson != null)
      return gson;
    synchronized (JsonConverter.class) {
      if (gson != null)
        return gson;
      gson = new Gson();
    }
    return gson;
  }

  /**
   * Copies family and qualifier as strings only when they are non-null, so kinds without them
   * leave those bean fields unset.
   */
  private static void setColumnName(final BitmapIndexDescriptor bid, final BitmapIndex bi) {
    final ColumnName columnName = bid.getColumnName();
    if (columnName instanceof ExplicitColumnName) {
      bi.setNameType(NAME_TYPE_E);
    } else if (columnName instanceof FamilyOnlyName) {
      bi.setNameType(NAME_TYPE_F);
    } else if (columnName instanceof PrefixColumnName) {
      bi.setNameType(NAME_TYPE_P);
    } else if (columnName instanceof KeyOnlyName) {
      bi.setNameType(NAME_TYPE_K);
    } else {
      throw new IllegalStateException("Unknown column name type");
    }
    byte[] f = columnName.getFamily();
    byte[] q = columnName.getQualifier();
    if (f != null) {
      bi.setFamily(Bytes.toString(f));
    }
    if (q != null) {
      bi.setColumn(Bytes.toString(q));
    }
  }

  /**
   * Extractors are kept only by class name, so reading recreates them from that name. Two special
   * extractors of the same class end up as one entry: the later one in map iteration order
   * replaces the earlier.
   */
  private static void setTermFetcher(final BitmapIndexDescriptor bid, final BitmapIndex bi) {
    final TermExtractor fetcher = bid.getExtractor();
    bi.setTermExtractor(fetcher.getClass().getName());
    final Map<TermExtractor, List<String>> special = bid.getSpecialExtractorColumnsMap();
    if (special != null) {
      final Map<String, List<String>> names = new HashMap<>();
      for (Map.Entry<TermExtractor, List<String>> e : special.entrySet()) {
        names.put(e.getKey().getClass().getName(), e.getValue());
      }
      bi.setSpecialExtractors(names);
    }
  }
}
