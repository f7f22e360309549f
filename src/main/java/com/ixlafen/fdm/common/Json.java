/*
 * Turns a FaunaDB Value tree into JSON text by walking it recursively. The public formatJson
 * starts the walk with no field name. The private overload adds a quoted field name when one is
 * given, then picks a case by the runtime Value subtype. Objects and arrays recurse into their
 * children, strings are escaped, and numbers, booleans and null are written directly. Times and
 * dates are wrapped in @ts and @date objects, and refs, queries and any other kind are serialized
 * by the shared Jackson mapper.
 */
package com.ixlafen.fdm.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.faunadb.client.types.Codec;
import com.faunadb.client.types.Value;

import java.util.List;
import java.util.Map;

public class Json {
  private static ObjectMapper objectMapper = new ObjectMapper();  
  /**
   * formatJson - format a value as a json string
   * 
   * @param value json being formated
   * @return the formatted json
   * @throws JsonProcessingException 
   */
  public static String formatJson(Value value) throws JsonProcessingException {
    return Json.formatJson(null, value, 0);
  }

  /**
   * name is null at the top level and for array elements, so only object members get a "name":
   * prefix in front of the value's text.
   */
  private static String formatJson(String name, Value value, int level) throws JsonProcessingException {
    String tmp = "";
    if( name != null) 
      tmp = String.format("\"%s\":", name);
    
    /**
     * Handle base types.
     */
    if(value instanceof Value.ObjectV) {
      Value.ObjectV v = (Value.ObjectV)value;
      StringBuffer sb = new StringBuffer();
      sb.append("{ ");
      // Members come out in the iteration order of this map, each recursing with its key as the
      // name; for example {a:1} yields { "a":1 }.
      Map<String,Value> entries = v.toMap(Value.class);
      boolean done = false;
      for(Map.Entry<String,Value> entry : entries.entrySet()) {
        // done is false only for the first member, so " , " goes between members and never before
        // the first or after the last.
        if(done ) sb.append(" , ");
        done = true;
        sb.append(Json.formatJson(entry.getKey(), entry.getValue(), level++));
      }
      sb.append(" }");
      tmp += sb.toString();
    }
    else if(value instanceof Value.ArrayV) {
      StringBuffer sb = new StringBuffer();
      sb.append("[ ");
    
      List<Value> items = value.to(Codec.ARRAY).get();
      boolean done = false;
      for(Value entry : items) {
        if(done ) sb.append(" , ");
        done = true;
        sb.append(Json.formatJson(null, entry, level));
      }
      // The closing bracket has no leading space, so the array [1,2] yields "[ 1 , 2]".
      sb.append("]");
      tmp += sb.toString();
    }else if(value instanceof Value.RefV) {
      tmp += Json.valueToString(value);
    } else if(value instanceof Value.QueryV) {
      tmp += Json.valueToString(value);
  }else if(value instanceof Value.LongV) {
      tmp += String.format("%d", value.to(Long.class).get());
    } else if(value instanceof Value.StringV) {
      // String contents go through escape, so quotes and control characters cannot end the literal
      // early.
      tmp += String.format("\"%s\"", Json.escape(value.to(String.class).get()));
    } else if(value instanceof Value.BooleanV) {
      tmp += String.format("%s", value.to(Boolean.class).get());
    } else if(value instanceof Value.DoubleV) {
      // The shortest form that reads back as the same double, for example 1.5 or 1.0E-7.
      tmp += String.valueOf(value.to(Double.class).get());
    } else if(value instanceof Value.NullV) {
      tmp += String.format("null");
    } else if(value instanceof Value.TimeV) {
      // The Value's own toString text goes between the quotes without passing through escape.
      tmp += String.format("{ \"@ts\":\"%s\" }", value.toString());
    } else if(value instanceof Value.DateV) {
      tmp += String.format("{ \"@date\":\"%s\" }", value.toString());
    } else {
      tmp += Json.valueToString(value);
    }
  return tmp;
  }

  private static String valueToString(Value value) throws JsonProcessingException {
    String str = objectMapper.writeValueAsString(value);
    return str;
  }
  private static String valueToString(Value.RefV value) throws JsonProcessingException {
    String str = objectMapper.writeValueAsString(value);    
  return str;
  }
  /**
   * Backslashes are doubled first; if that came later, the backslashes added by the other
   * replacements would be doubled again. For example a"b\c becomes a\"b\\c. Forward slashes become
   * \/, and control characters other than the five listed are left as they are.
   */
  public static String escape(String jsString) {
    jsString = jsString.replace("\\","\\\\");
    jsString = jsString.replace("\"","\\\"");
    jsString = jsString.replace("\b","\\b");
    jsString = jsString.replace("\f","\\f");
    jsString = jsString.replace("\n","\\n");
    jsString = jsString.replace("\r","\\r");
    jsString = jsString.replace("\t","\\t");
    jsString = jsString.replace("/","\\/");
    return jsString;
   }
}
