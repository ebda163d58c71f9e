/**
 * base class of models.
 */
abstract class BaseModel {
}
