// Stand-in for the maker's service bridge exception (me.gall.verdandi): thrown when the service is absent.
package me.gall.verdandi;

public class APINotAvailableException extends RuntimeException {
    public APINotAvailableException(String message) {
        super(message);
    }
}
