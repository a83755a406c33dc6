package ru.pelvovan.app.resources

import java.io.IOException
import java.net.URISyntaxException

public object Res {
  public object drawable 

  public object string 

  public object array 

  public object plurals 

  public object font 

    /**
     * Function for reading resource files from 'commonMain' source set.
     *
     * Example: Res.readBytes("files/myfile.txt")
     *
     * @param path Relative path to resource file from 'commonMain/composeResources' folder.
     * @return content of the file as byte array.
     */
    suspend fun readBytes(path: String): ByteArray = org.jetbrains.compose.resources.readResourceBytes("composeResources/ru.pelvovan.app.resources/$path")

    /**
     * Function for getting uri of resource files from 'commonMain' source set.
     *
     * Example: Res.getUri("files/myfile.txt")
     *
     * @param path Relative path to resource file from 'commonMain/composeResources' folder.
     * @return String containing URI of the resource file.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun getUri(path: String): String = org.jetbrains.compose.resources.getResourceUri("composeResources/ru.pelvovan.app.resources/$path")
}
