// Stands in for ShareApplication of react-native-share (not served): the interface an app implements to give the
// share package the authority of its file provider.
package cl.json;

public interface ShareApplication {

    String getFileProviderAuthority();
}
