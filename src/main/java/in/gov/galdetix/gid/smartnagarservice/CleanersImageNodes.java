/*
 * Declares an empty public class with no fields or methods.
 */
package in.gov.galdetix.gid.smartnagarservice;

public class CleanersImageNodes {
}
