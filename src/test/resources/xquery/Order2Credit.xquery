module namespace o2c = "http://example.com/xquery/Order2Credit";

import schema namespace crd = "http://example.com/credit" at "Credit.xsd";
import module namespace util = "http://example.com/xquery/util" at "util.xquery";

declare function o2c:transform($order as element()) as element() {
  <crd:CreditRequest>{ util:normalize(string($order)) }</crd:CreditRequest>
};
