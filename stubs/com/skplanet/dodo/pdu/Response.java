/*
 * Stand-in for OneStore IAP SDK v16 (com.skplanet.dodo): the parsed form of a store answer.
 */
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {
    public String method;
    public String identifier;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public Double price;

        @Override
        public String toString() {
            return id + ":" + name + ":" + price;
        }
    }
}
