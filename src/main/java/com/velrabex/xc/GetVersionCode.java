/*
 * Prints the fixed version string 3.2.0 to standard output.
 */
package com.velrabex.xc;

public class GetVersionCode {
  public static void main(String[] args) {
    System.out.println("3.2.0");
  }
}
