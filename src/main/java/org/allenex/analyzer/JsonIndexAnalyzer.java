package org.allenex.analyzer;

import org.allenex.index.AutoIndex;

/**
 {
    "tag" : [

        //联合索引
        {
            "tag" : "a.b.c",
            "indexName" : "",
            "indexType" : "InvertedIndex"
            "varRange" : {
                "a" : {
                    "tag" : "a",
                    "labelPrefix":"",
                    "labelSuffix":"",
                    "range" : "1",
                    "indexType" : "BitmapIndex"
                },
                "b" : {
                     "tag" : "b",
                     "labelPrefix":"",
                     "labelSuffix":"",
                     "range" : "2,3",
                     "indexType" : "BitmapIndex"
                },
                "c" : {
                     "tag" : "c",
                     "labelPrefix":"",
                     "labelSuffix":"",
                     "range" : "0-3",
                     "indexType" : "BitmapIndex"
                }
            }
        },

        //倒排索引
        {
            "tag" : "fulltext.service.host",
            "indexName" : "",
            "indexType" : "InvertedIndex"
        },

        //int对应的bitmap索引
        {
            "tag" : "service.code",
            "indexName" : "",
            "indexType" : "BitmapIndex"
            "range" : "0,230-532,533"
        },

        //非int对应的bitmap索引
        {
            "tag" : "dc",
            "indexName" : "",
            "indexType" : "BitmapIndex"
            "access" : {
                 "11111111110" : "0",
                 "11111111111" : "1"
            }
        }
    ]
 }
 */

public class JsonIndexAnalyzer {
    /**
     * The sample above shows four kinds of index. A compound index has a dotted tag, and each of
     * its parts carries its own range. An inverted index has a tag only. An int bitmap index takes
     * a comma list with dash ranges, such as "0,230-532,533". A non-int bitmap index maps each
     * value to a code through "access".
     */
    public AutoIndex parse(String json) {
        return null;
    }

    private AutoIndex parseCompoundIndex() {
        return null;
    }

    private AutoIndex parseBitmapIndex() {
        return null;
    }

    private AutoIndex parseFullTextIndex() {
        return null;
    }
}
